package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.cluster.idl.ClusterNode;
import com.fensalor.corba.cluster.idl.LoadBalancePolicyValue;
import com.fensalor.corba.cluster.idl.ViewNegotiation;
import com.fensalor.corba.ee.impl.transport.CorbaContactInfoListImpl;
import com.fensalor.corba.ee.impl.transport.CorbaContactInfoListIteratorImpl;
import com.fensalor.corba.ee.pept.transport.ContactInfo;
import com.fensalor.corba.ee.spi.ior.IOR;
import com.fensalor.corba.ee.spi.orb.ORB;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

/**
 * Extends the iiop implementation to add cluster ClusterNodes to
 * the effective contact list.
 * @see CorbaContactInfoListImpl
 */
public class ClusterContactInfoListImpl extends CorbaContactInfoListImpl {

    /** the current view */
    private ViewNegotiation currentView = null;

    /** the current view id */
    private long currentViewId = -1;

    /** the default load balance policy is sticky */
    private LoadBalancePolicyValue loadBalancePolicy = LoadBalancePolicyValue.STICKY;

    /**
     * The cluster ClusterNode list. The first element is the selected node.
     */
    private ContactInfo[] alternateContactInfoList;

    /**
     * The weight list. Should be null for non-weighted load balance policies.
     * The index corrsponds to that of alternateContactInfoList.
     */
    private Weight[] weightList;

    /**
     * For rotating the nodes.
     */
    private static Random random = new Random();


    public ClusterContactInfoListImpl(ORB orb) {
        super(orb);
    }

    public ClusterContactInfoListImpl(ORB orb, IOR targetIor) {
        super(orb, targetIor);
    }

    /**
     * This is the key method to do routing, called each time
     * before a request is performed.
     */
    synchronized public Iterator iterator() {
        // Until updateView installs a view, routing uses only the target IOR's own addresses.
        if (alternateContactInfoList == null) {
            return super.iterator();
        } else {
            // Rotates the alternate contact list here.
            rotateAddressList(alternateContactInfoList,
                              weightList,
                              loadBalancePolicy);
            // Arrays.asList wraps a copy of the just-rotated array, taken under the same lock as
            // updateView.
            return new CorbaContactInfoListIteratorImpl(orb, this,
                                                        primaryContactInfo,
                                                        Arrays.asList(alternateContactInfoList.clone()));
        }
    }

    /**
     * Returns the load balance policy.
     */
    public LoadBalancePolicyValue getLoadBalancePolicy() {
        return loadBalancePolicy;
    }

    /**
     * Returns the current view id.
     */
    public long getCurrentViewId() {
        return currentViewId;
    }

    /**
     * Compare the old view with the new view and update the current
     * alternative contact info list if the new view is different from
     * the old view.
     */
    public synchronized void updateView(ViewNegotiation newView) {
        // This is synchronized with iterator(), so a rotation never sees a list that is only
        // partly rebuilt.
        if (isViewChanged(currentView, newView)) {
            currentView = newView;
                 setCurrentView(currentView);
       }
   }

    /**
     * return true if the viewId is different, or the viewId are same but
     * the clusterNode in the view is different or clusterNode在view中出现的次序不同。
     */
    private boolean isViewChanged(ViewNegotiation currentView, ViewNegotiation newView) {
        // The first view is always treated as a change. newView must not be null.
        if (currentView == null) {
            return true;
        }

        if (currentView.view_id != newView.view_id) {
            return true;
        }

        if (currentView.load_balance_policy != newView.load_balance_policy) {
            return true;
        }

        if (currentView.node_list.length != newView.node_list.length) {
            return true;
        }

        // Nodes are compared by position, so the same nodes in a different order count as a
        // change.
        for (int i = 0; i < newView.node_list.length; i++) {
            ClusterNode currentNode = currentView.node_list[i];
            ClusterNode newNode = newView.node_list[i];
            if (! currentNode.host_name.equals(newNode.host_name) ||
                currentNode.port != newNode.port ||
                currentNode.weight != newNode.weight)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Update the alternateContactInfoList according to the new view.
     * Sets the view's id and load balance policy as the current ones and
     * rebuilds the contactInfo list. After this, the ordinal iterator method will
     * use the new viewid and contactlist to do the load balance.
     */
    private void setCurrentView(ViewNegotiation view) {
        loadBalancePolicy = view.load_balance_policy;
        currentViewId = view.view_id;

        // The old head node is kept so that, under STICKY, it can be moved back to the front of
        // the rebuilt list.
        ContactInfo selectedInfo = null;
        if (alternateContactInfoList != null) {
            selectedInfo = alternateContactInfoList[0];
         }

        // Shuffle the array whenever a new view is installed, to
        // avoid all clients beginning with the same contact point.
        ClusterNode[] nodeList = view.node_list.clone();
        Collections.shuffle(Arrays.asList(nodeList), random);

        // Only a copy of view.node_list is shuffled, so currentView keeps the order the server
        // sent and later isViewChanged calls compare against that order.
        alternateContactInfoList = new ContactInfo[nodeList.length];

        // 利用ClusterNode的信息创建contactInfo， 即为普通的IIOP目标对象
        for (int i = 0; i < nodeList.length; i++) {
            ClusterNode node = nodeList[i];

                // The port is an unsigned 16-bit value carried in a short. For example, a port
                // stored as -1 becomes 65535.
                ContactInfo contactInfo = createContactInfo("IIOP_CLEAR_TEXT",
                                                            node.host_name,
                                                            shortToInt(node.port));

            alternateContactInfoList[i] = contactInfo;

        }

        // If the old head is not in the new list, the shuffled order is kept.
        if (loadBalancePolicy == LoadBalancePolicyValue.STICKY && selectedInfo != null) {
            // keeps the current selected ClusterNode unchanged as it is still in
            // the new clusterNode list and movs it to the head, so it will be
            // always used for the invocation, which can't be impacted by other
            // concurrent invocations.
            for (int i = 0; i < alternateContactInfoList.length; i++) {
                if (selectedInfo.equals(alternateContactInfoList[i])) {
                    swap(alternateContactInfoList, i, 0);
                    break;
                }
            }

        }

        if (loadBalancePolicy == LoadBalancePolicyValue.WEIGHTED) {
            // nodeList and alternateContactInfoList are in the same shuffled order, so weightList
            // lines up with them by index. The STICKY swap above never runs for WEIGHTED, so it
            // cannot break that alignment.
            weightList = createWeightList(nodeList);
        } else {
            weightList = null;
        }
    }

    /**
     * 将请求轮流发往所有节点。轮流策略将决定向列表中的哪个节点发出请求。
     * 它是基于非sticky选择
     */
    protected void rotateAddressList(ContactInfo[] contactInfoList, Weight[] weightList,
        LoadBalancePolicyValue policy)
    {
        // Lists with zero or one node are left as they are. Policy values other than 1, 2 and 3
        // leave the order unchanged.
        if (contactInfoList != null && contactInfoList.length > 1) {
            switch (policy.value()) {
            case 1: // round robin
                roundRobinRotate(contactInfoList);
                break;
            case 2: // random
                randomRotate(contactInfoList);
                break;
            case 3: // weighted
                weightedRotate(contactInfoList, weightList);
                break;
            }
        }
    }

    /**
     * This moves the head node to the tail. For example, [A,B,C] becomes [B,C,A].
     */
    private static void roundRobinRotate(ContactInfo[] contactInfoList) {
        ContactInfo first = contactInfoList[0];
        System.arraycopy(contactInfoList, 1, contactInfoList, 0, contactInfoList.length - 1);
        contactInfoList[contactInfoList.length - 1] = first;
    }

    /**
     * A randomly chosen node is swapped to the head. Index 0 can be chosen, which leaves the order
     * unchanged.
     */
    private static void randomRotate(ContactInfo[] contactInfoList) {
        int index = random.nextInt(contactInfoList.length);
        swap(contactInfoList, index, 0);
    }

    /**
     * quota is the normalized weight, and current counts how many picks the node has left in this
     * round.
     */
    protected static final class Weight {
        public final int quota;
        public int current;

        public Weight(int v) {
            current = v;
            quota = v;
        }
    }

    /**
     * Each weight is clamped to 1..100 and then divided by the GCD of all the weights. For
     * example, weights 20, 30 and 50 have GCD 10 and give quotas 2, 3 and 5. A weight of 0 becomes
     * 1, and 150 becomes 100.
     */
    private static Weight[] createWeightList(ClusterNode[] nodeList) {
        // Normalize weights
        int gcd = 0;
        int[] clamped = new int[nodeList.length];
        for (int i = 0; i < nodeList.length; i++) {
            int w = nodeList[i].weight;
            // set default weight
            if (w <= 0) {
                w = 1;
            } else if (w > 100) {
                // 避免某一节点的weight值过大
                w = 100;
            }
            // The clamped value is kept locally, so the view's node, later held in currentView,
            // keeps the weight the server sent.
            clamped[i] = w;
            if (gcd == 0) {
                gcd = w;
            } else {
                gcd = gcd(gcd, w);
            }
        }
        // An empty node list leaves gcd at 0, which trips this assertion when assertions are
        // enabled.
        assert gcd != 0;

        Weight[] weightList = new Weight[nodeList.length];
        for (int i = 0; i < nodeList.length; i++) {
            int w = clamped[i] / gcd;
            weightList[i] = new Weight(w);
        }
        return weightList;
    }

    /**
     * The scan starts at a random index and moves circularly to the first node with picks left. If
     * every node is at 0, the full loop brings index back to its start, all counters are reset,
     * and that start node is used. With quotas 2, 3 and 5, each run of 10 picks chooses the nodes
     * 2, 3 and 5 times.
     */
    private static void weightedRotate(ContactInfo[] contactInfoList, Weight[] weightList) {
        int nodeCount = contactInfoList.length;
        assert nodeCount == weightList.length;

        // Randomly chooses an ClusterNode which current weight value is bigger than zero.
        int index = random.nextInt(nodeCount);
        boolean found = false;
        for (int i=0; i<nodeCount; i++) {
            Weight w = weightList[index];
            if (w.current != 0) {
                found = true;
                break;
            }
            if (++index == nodeCount) {
                index = 0;
            }
        }

        // no one has quota
        if (!found) {
            // reset current weight
            for (int i=0; i<nodeCount; i++) {
                Weight w = weightList[i];
                w.current = w.quota;
            }
        }
        // decrease quota
        swap(contactInfoList, index, 0);
        // The weights are swapped together with the contact infos so their indexes stay aligned.
        swap(weightList, index, 0);
        --weightList[0].current;
    }

    private static <T> void swap(T[] a, int i, int j) {
        if (i != j) {
            T tmp = a[i];
            a[i] = a[j];
            a[j] = tmp;
        }
    }

    /**
     * This is Euclid's algorithm, for example gcd(20, 30) = 10. The callers only pass weights
     * already clamped to 1..100.
     */
    private static int gcd(int m, int n) {
        while (n > 0) {
            int rem = m % n;
            m = n;
            n = rem;
        }
        return m;
    }

    /**
     * The short is read as unsigned. For example, -1 becomes 65535 and -32768 becomes 32768.
     */
    private static int shortToInt(short s) {
        if (s < 0) {
            return (int) s + 65536;
        }
        return (int) s;
    }

}
