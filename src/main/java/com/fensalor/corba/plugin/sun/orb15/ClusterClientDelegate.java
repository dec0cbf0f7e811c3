/*
 * Tracks, per thread, the contact info list of each request in flight, so code running on that
 * thread can ask which cluster list the current call uses. request pushes this delegate's list and
 * releaseReply pops it, so each request must be paired with releaseReply on the same thread.
 * Nested calls stack up, and getCurrentContactInfoList returns the innermost list, or null when no
 * call is active.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.sun.corba.se.impl.protocol.CorbaClientDelegateImpl;
import com.sun.corba.se.spi.orb.ORB;
import com.sun.corba.se.spi.transport.CorbaContactInfoList;

import java.util.Stack;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class ClusterClientDelegate extends CorbaClientDelegateImpl {

  private CorbaContactInfoList contactInfoList;

  /**
   * Static, so all delegates share it; each thread gets its own empty stack on first use.
   */
  private static ThreadLocal<Stack<CorbaContactInfoList>> contactInfoListStack
    = new ThreadLocal<Stack<CorbaContactInfoList>>() {
      @Override
      protected Stack<CorbaContactInfoList> initialValue() {
        return new Stack<CorbaContactInfoList>();
      }
    };

  public ClusterClientDelegate(ORB orb, CorbaContactInfoList contactInfoList) {
    super(orb, contactInfoList);
    this.contactInfoList = contactInfoList;
  }

  @Override
  public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
    contactInfoListStack.get().push(contactInfoList);
    return super.request(self, operation, responseExpected);
  }

  @Override
  public void releaseReply(org.omg.CORBA.Object self, InputStream input) {
    contactInfoListStack.get().pop();
    super.releaseReply(self, input);
  }

  public static CorbaContactInfoList getCurrentContactInfoList() {
    Stack<CorbaContactInfoList> stack = contactInfoListStack.get();
    return stack.isEmpty() ? null : stack.peek();
  }
}
