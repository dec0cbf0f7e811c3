/*
 * Server-side portable interceptor that handles the cluster protocol for the EJB container found
 * by the request's adapter id. When a request arrives, it passes any incoming session bytes to a
 * cluster-aware stateful container. On a normal reply, an exception or any other outcome, it
 * answers a client's view context with the container's current view, load balance policy and node
 * list, and it attaches the container's session bytes. Requests whose container is missing or not
 * cluster-aware pass through without changes.
 */
package com.fensalor.corba.cluster;

import com.fensalor.corba.cluster.idl.ClusterNode;
import com.fensalor.corba.cluster.idl.LoadBalancePolicyValue;
import com.fensalor.corba.cluster.idl.SessionStateService;
import com.fensalor.corba.cluster.idl.ViewContextService;
import com.fensalor.corba.cluster.idl.ViewNegotiation;
import com.fensalor.corba.cluster.idl.ViewNegotiationHelper;
import com.fensalor.corba.cluster.idl.ViewNegotiationService;
import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBManager;
import com.fensalor.ejb.container.StatefulContainer;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.Codec;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class ClusterServerRequestInterceptor extends LocalObject
                                             implements ServerRequestInterceptor 
{
    protected Codec codec;

    public ClusterServerRequestInterceptor(Codec codec) {	
	this.codec = codec;
    }

    public String name() {
	return this.getClass().getName();
    }

    public void destroy() {
    }

    /**
     * Nothing is read here, because the adapter id and object id that getContainer and the
     * container need are only available from receive_request onward.
     */
    public void receive_request_service_contexts(ServerRequestInfo ri) {
    }

    public void receive_request(ServerRequestInfo ri) {
        receiveSessionState(ri);
    }

    public void send_reply(ServerRequestInfo ri) {
	sendView(ri);
        sendSessionState(ri);
    }

    public void send_exception(ServerRequestInfo ri) {
	sendView(ri);
        sendSessionState(ri);
    }

    public void send_other(ServerRequestInfo ri) {
	sendView(ri);
        sendSessionState(ri);
    }

    private void sendView(ServerRequestInfo ri) {
        Container container = getContainer(ri);
        if(container == null || !container.isClusterAware())
            return;

	ServiceContext sctx = null;
	try {
	    // Only the presence of the client's ViewContext matters here. Its view id is not read, and
	    // the reply then carries the container's full current view.
	    sctx = ri.get_request_service_context(ViewContextService.value);
	} catch (BAD_PARAM ex) {
	    // Request does not have ViewContext service context.
	    return;
	}

	long currentViewId = container.getCurrentViewId();
        // The object id decides whether the home policy or the bean object policy is sent back.
        boolean isHome = Container.isHomeOID(ri.object_id());
	LoadBalancePolicyValue policy = isHome ?
		container.getHomeLoadBalancePolicy() : 
		container.getObjectLoadBalancePolicy();
	ClusterNode[] nodeList = container.getClusterNodeList();
	ViewNegotiation view = new ViewNegotiation();
        // The long view id is narrowed to the 32-bit IDL field, which keeps only its low 32 bits.
        view.view_id = (int)currentViewId;
	view.load_balance_policy = policy;
	view.node_list = nodeList;

	sctx = new ServiceContext();
        sctx.context_id = ViewNegotiationService.value;
	try {
	    Any a = ORB.init().create_any();
	    ViewNegotiationHelper.insert(a, view);
	    sctx.context_data = codec.encode_value(a);
	} catch (Exception ex) {
	    throw new INTERNAL();
	}
	// Because replace is false, adding a second ViewNegotiation context to the same reply raises
	// BAD_INV_ORDER.
	ri.add_reply_service_context(sctx, false);
    }

    private void receiveSessionState(ServerRequestInfo ri) {
        Container container = getContainer(ri);
        // Only stateful containers accept session bytes. The instanceof test also returns early
        // when the container is null.
        if(!(container instanceof StatefulContainer))
            return;

        if(!container.isClusterAware()) 
            return;

        ServiceContext sctx = null;
        try {
            sctx = ri.get_request_service_context(SessionStateService.value);
        } catch (BAD_PARAM ex) {
            // Request does not have SessionState service context.
            return;
        }

        try {
            ((StatefulContainer)container).setSessionState(ri.object_id(),
                                                           sctx.context_data);
        } catch (Throwable ex) {
            // Any failure in the container, checked or unchecked, reaches the client as an UNKNOWN
            // system exception that wraps the cause.
            throw new UnknownException(ex);
        }
    }

    private void sendSessionState(ServerRequestInfo ri) {
        Container container = getContainer(ri);
        if(!(container instanceof StatefulContainer))
            return;

        if(!container.isClusterAware()) 
            return;

        try {
            byte[] data = ((StatefulContainer)container).getSessionState(ri.object_id());
            // Null means the object has no state to send, so no context is added. The client then
            // finds no session context and neither stores nor clears its own state.
            if (data != null) {
                ServiceContext sctx = new ServiceContext();
                sctx.context_id = SessionStateService.value;
                sctx.context_data = data;
                ri.add_reply_service_context(sctx, false);
            }
        } catch (Throwable ex) {
            throw new UnknownException(ex);
        }
    }

    private Container getContainer(ServerRequestInfo ri) {
	EJBManager manager = EJBService.getEJBManager();
        // Without an EJB manager there is no container. Every caller treats a null result as not
        // clustered and returns early.
        if (manager == null) {
            return null;
        }

        return manager.getContainer(ri.adapter_id());
    }
}
