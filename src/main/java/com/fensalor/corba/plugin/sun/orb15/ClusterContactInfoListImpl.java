/*
 * Keeps the client's list of cluster endpoints for one target and reorders it per request
 * according to the cluster's load-balance policy. Until updateView receives a view, iterator falls
 * back to the base list built from the IOR. A changed view replaces the alternate endpoints with a
 * shuffled list built from its nodes. Under the weighted policy it also builds a weight array kept
 * index-aligned with that list. Each iterator call rotates the shared array and hands out a
 * snapshot; iterator and updateView are synchronized on the same instance.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.fensalor.corba.cluster.idl.ClusterNode;
import com.fensalor.corba.cluster.idl.LoadBalancePolicyValue;
import com.fensalor.corba.cluster.idl.ViewNegotiation;
import com.sun.corba.se.impl.transport.CorbaContactInfoListImpl;
import com.sun.corba.se.impl.transport.CorbaContactInfoListIteratorImpl;
import com.sun.corba.se.pept.transport.ContactInfo;
import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.orb.ORB;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

public class ClusterContactInfoListImpl extends CorbaContactInfoListImpl {

  /**
   * The last accepted view, used only to detect changes; null until the first updateView.
   */
  private ViewNegotiation currentView = null;
  /**
   * Stays -1 until a view has been accepted.
   */
  private long currentViewId = -1;
  private LoadBalancePolicyValue loadBalancePolicy = LoadBalancePolicyValue.STICKY;
  /**
   * Entry 0 is the endpoint tried first on the next request; null until a view arrives.
   */
  private ContactInfo[] alternateContactInfoList;
  /**
   * Entry i holds the weight of alternateContactInfoList[i], so every reorder of one array must be
   * mirrored in the other.
   */
  private Weight[] weightList; //only used for weighted load balance policy.

  private static Random random = new Random(); // Note that Random class is thread safe.

  public ClusterContactInfoListImpl(ORB orb) {
    super(orb);
  }

  public ClusterContactInfoListImpl(ORB orb, IOR targetIOR) {
    super(orb, targetIOR);
  }

  @Override
  public synchronized Iterator iterator() {
    if (alternateContactInfoList == null) {
      return super.iterator();
    } else {
      // Rotating before cloning means each request can start from a different endpoint. The clone
      // keeps this iterator's order fixed while later requests rotate the shared array.
      rotateAddressList(alternateContactInfoList, weightList, loadBalancePolicy);
      return new CorbaContactInfoListIteratorImpl(orb, this, primaryContactInfo,
                                                  Arrays.asList(alternateContactInfoList.clone()));
    }
  }

  public LoadBalancePolicyValue getLoadBalancePolicy() {
    return this.loadBalancePolicy;
  }

  public long getCurrentViewId() {
    return this.currentViewId;
  }

  /**
   * An identical view is ignored, so it neither reshuffles the list nor moves the sticky front
   * entry.
   */
  public synchronized void updateView(ViewNegotiation view) {
    if (isViewChanged(currentView, view)) {
      currentView = view;
      setCurrentView(view);
    }
  }

  private boolean isViewChanged(ViewNegotiation oldView, ViewNegotiation newView) {
    if (oldView == null) {
      return true;
    }

    if (oldView.view_id != newView.view_id) {
      return true;
    }

    if (oldView.load_balance_policy != newView.load_balance_policy) {
      return true;
    }

    if (oldView.node_list.length != newView.node_list.length) {
      return true;
    }

    // Nodes are compared position by position, so the same nodes in a new order count as a change
    // and trigger a rebuild.
    for (int i = 0; i < newView.node_list.length; i++) {
      ClusterNode node1 = oldView.node_list[i];
      ClusterNode node2 = newView.node_list[i];
      if (!node1.host_name.equals(node2.host_name) || node1.port != node2.port || node1.weight != node2.weight) {
        return true;
      }
    }

    return false;
  }

  private void setCurrentView(ViewNegotiation view) {
    this.loadBalancePolicy = view.load_balance_policy;
    this.currentViewId = view.view_id;

    ContactInfo previousSelectedContactInfo = null;
    // alternateContactInfoList[0] is used for next request.
    if (alternateContactInfoList != null) {
      previousSelectedContactInfo = alternateContactInfoList[0];
    }

    // Make a random order for the alternate address list. Only a copy is shuffled, so the array
    // held in currentView keeps the order the server sent.
    ClusterNode[] nodeList = view.node_list.clone();
    Collections.shuffle(Arrays.asList(nodeList), random);

    alternateContactInfoList = new ContactInfo[nodeList.length];
    for (int i = 0; i < nodeList.length; i++) {
      ClusterNode node = nodeList[i];
      // Ports arrive as signed shorts and are widened back to 0..65535 by shortToInt.
      ContactInfo contactInfo = createContactInfo("IIOP_CLEAR_TEXT", node.host_name, shortToInt(node.port));
      alternateContactInfoList[i] = contactInfo;
    }

    // Under STICKY, the endpoint that was first before the update moves back to the front if it is
    // still in the new view, so the client keeps its server. This relies on ContactInfo.equals
    // matching the rebuilt entry.
    if ((loadBalancePolicy == LoadBalancePolicyValue.STICKY) && (previousSelectedContactInfo != null)) {
      for (int i = 0; i < alternateContactInfoList.length; i++) {
        if (previousSelectedContactInfo.equals(alternateContactInfoList[i])) {
          swap(alternateContactInfoList, i, 0);
          break;
        }
      }
    }

    if (loadBalancePolicy == LoadBalancePolicyValue.WEIGHTED) {
      // Weights follow the shuffled nodeList, the same order used to fill
      // alternateContactInfoList. The STICKY swap above never runs under WEIGHTED, so the two
      // arrays start aligned.
      this.weightList = createWeightList(nodeList);
    } else {
      this.weightList = null;
    }
  }

  protected void rotateAddressList(ContactInfo[] contactInfoList, Weight[] weightList, LoadBalancePolicyValue policy) {
    // Lists of zero or one endpoint have nothing to rotate. STICKY and any other policy reach the
    // default case and keep the current front entry.
    if (contactInfoList == null || contactInfoList.length <= 1) {
      return;
    }

    switch (policy.value()) {
      case LoadBalancePolicyValue._ROUND_ROBIN:
        roundRobinRotate(contactInfoList);
        break;
      case LoadBalancePolicyValue._RANDOM:
        randomRotate(contactInfoList);
        break;
      case LoadBalancePolicyValue._WEIGHTED:
        weightedRotate(contactInfoList, weightList);
        break;
      default:
        // nothing to do.
        break;
    }
  }

  /**
   * Moves the front entry to the end, so [A, B, C] becomes [B, C, A].
   */
  private static void roundRobinRotate(ContactInfo[] contactInfoList) {
    ContactInfo first = contactInfoList[0];
    System.arraycopy(contactInfoList, 1, contactInfoList, 0, contactInfoList.length-1);
    contactInfoList[contactInfoList.length-1] = first;
  }

  private static void randomRotate(ContactInfo[] contactInfoList) {
    // Picking index 0 leaves the order unchanged.
    int index = random.nextInt(contactInfoList.length);
    // swap contactInfoList[0] and contactInfoList[index];
    swap(contactInfoList, index, 0);
  }

  // inner class used for weighted load balancing.
  protected static final class Weight {
    /**
     * Picks left for this node in the current cycle; decremented each time the node is moved to
     * the front.
     */
    public int current;
    /**
     * The value current is reset to once every node has used up its picks.
     */
    public final int quota;
    public Weight(int value) {
      this.current = value;
      this.quota = value;
    }
  }

  // Returns the weight list, clamped to 1..100 and divided by the common divisor.
  private static Weight[] createWeightList(ClusterNode[] nodeList) {
    // Make sure the weight value is between 1 and 100
    int gcd = 0;
    int[] clamped = new int[nodeList.length];
    for (int i = 0; i < nodeList.length; i++) {
      int weight = nodeList[i].weight;
      if (weight <= 0) {
        weight = 1;
      } else if (weight > 100) {
        weight = 100;
      }
      // Kept locally, so the view's node keeps the weight the server sent.
      clamped[i] = weight;

      // The first weight seeds the running gcd.
      if (gcd == 0) {
        gcd = weight;
      } else {
        gcd = gcd(gcd, weight);
      }
    }

    assert (gcd != 0);
    Weight[] weightList = new Weight[nodeList.length];
    for (int i = 0; i < nodeList.length; i++) {
      // Dividing by the gcd keeps the ratios but shortens the cycle: weights 20, 40 and 60 become
      // 1, 2 and 3. Weights 0 and 150 are first clamped to 1 and 100, which makes the gcd 1.
      int weight = clamped[i] / gcd;
      weightList[i] = new Weight(weight);
    }
    return weightList;
  }

  private static void weightedRotate(ContactInfo[] contactInfoList, Weight[] weightList) {
    int nodeCount = contactInfoList.length;
    assert (nodeCount == weightList.length);

    // Starts at a random node and scans forward, wrapping round, for one with picks left. If all
    // picks are spent, the scan has wrapped back to its start, every weight is refilled, and that
    // start node is used. So between refills each node is chosen exactly its quota times: quotas
    // 1, 2 and 3 give a six-request cycle.
    int index = random.nextInt(nodeCount);
    boolean found = false;
    for (int i = 0; i < nodeCount; i++) {
      Weight weight = weightList[index];
      if (weight.current != 0) {
        found = true;
        break;
      }
      index += 1;
      if (index == nodeCount) {
        index = 0;
      }
    }

    if (!found) {
      for (int i = 0; i < nodeCount; i++) {
        Weight weight = weightList[i];
        weight.current = weight.quota;
      }
    }

    swap(contactInfoList, index, 0);
    // Swapping both arrays together keeps each weight next to its endpoint.
    swap(weightList, index, 0);
    weightList[0].current -= 1;
  }

  private static <T> void swap(T[] a, int i, int j) {
    if (i != j) {
      T tmp = a[i];
      a[i] = a[j];
      a[j] = tmp;
    }
  }

  // Euclid's algorithm.
  private static int gcd(int m, int n) {
    // Example: gcd(20, 40) steps to (40, 20), then (20, 0), and returns 20.
    int rem;
    while (n > 0) {
      rem = m % n;
      m = n;
      n = rem;
    }
    return m;
  }

  private static int shortToInt(short value) {
    // Java shorts are signed, so ports above 32767 arrive negative: -25536 + 65536 gives 40000.
    if (value < 0) {
      return value + 65536;
    } else {
      return value;
    }
  }
}
