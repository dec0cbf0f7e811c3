/*
 * Tracks, per thread, which contact info list the outgoing request is using, so other code can
 * find the node a request goes to. request pushes this delegate's list onto a thread-local stack
 * before the request is sent, and releaseReply pops it before releasing the reply.
 * getCurrentContactInfoList peeks at the top of the stack. Because the list is held on a stack,
 * nested requests on one thread see the innermost list, and each thread starts with its own empty
 * stack.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ee.impl.protocol.CorbaClientDelegateImpl;
import com.fensalor.corba.ee.spi.orb.ORB;
import com.fensalor.corba.ee.spi.transport.CorbaContactInfoList;

import java.util.Stack;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * ClientDelegate for cluster invocation - keeps track of the contact info
 * list used by the requests of the current thread.
 *
 */
public class ClusterClientDelegate extends CorbaClientDelegateImpl
{

    private CorbaContactInfoList contactInfoList;

    // 维护线程与contactInfoList的对应关系
    private static ThreadLocal<Stack<CorbaContactInfoList>> contactInfoListStack =
        new ThreadLocal<Stack<CorbaContactInfoList>>() {
            @Override
            protected Stack<CorbaContactInfoList> initialValue() {
                return new Stack<CorbaContactInfoList>();
            }
        };

    public ClusterClientDelegate(ORB orb,
                                   CorbaContactInfoList contactInfoList)
    {
        super(orb, contactInfoList);
        this.contactInfoList = contactInfoList;
    }

    // 客户端发起请求时触发的函数
    public OutputStream request(org.omg.CORBA.Object self,
                                String operation,
                                boolean responseExpected)
    {
        // The push happens before super.request, so the list can be seen while the request runs.
        // Each push must be matched by the pop in releaseReply, or later lookups on this thread
        // return an outdated list.
        contactInfoListStack.get().push(contactInfoList);
        return super.request(self, operation, responseExpected);
    }

    // 客户端请求结束时触发的函数
    // 只要请求成功（返回正常结果或抛出用户异常）均会触发次函数
    public void releaseReply(org.omg.CORBA.Object self, InputStream input) {
        contactInfoListStack.get().pop();
        super.releaseReply(self, input);
    }

    // 返回当前线程中的contactInfoList, 利用此consactInfoList即可确定当前请求是发往哪个节点
    public static CorbaContactInfoList getCurrentContactInfoList() {
        Stack<CorbaContactInfoList> stack = contactInfoListStack.get();
        // An empty stack means no request from these delegates is active on this thread, so null
        // is returned instead of letting peek throw EmptyStackException.
        return stack.isEmpty() ? null : stack.peek();
    }

}
