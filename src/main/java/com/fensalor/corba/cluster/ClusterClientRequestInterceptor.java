/*
 * Client-side portable interceptor that adds cluster data to outgoing remote requests and takes in
 * what servers send back. Before a request to a non-local target, it adds the current view from
 * the ViewTransfer as an encoded ViewContext, plus any session bytes from the
 * SessionStateTransfer. On a normal reply, an exception or any other outcome, it decodes a
 * ViewNegotiation context into the ViewTransfer and then stores or clears the session bytes. The
 * one Codec passed to the constructor does all the encoding and decoding.
 */
package com.fensalor.corba.cluster;

import com.fensalor.corba.cluster.idl.SessionStateService;
import com.fensalor.corba.cluster.idl.ViewContext;
import com.fensalor.corba.cluster.idl.ViewContextHelper;
import com.fensalor.corba.cluster.idl.ViewContextService;
import com.fensalor.corba.cluster.idl.ViewNegotiation;
import com.fensalor.corba.cluster.idl.ViewNegotiationHelper;
import com.fensalor.corba.cluster.idl.ViewNegotiationService;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.Codec;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;

public class ClusterClientRequestInterceptor extends LocalObject 
                                             implements ClientRequestInterceptor 
{
    protected Codec codec;
    protected ViewTransfer vxf;
    protected SessionStateTransfer txf;

    public ClusterClientRequestInterceptor(Codec codec, 
                                           ViewTransfer vxf,
                                           SessionStateTransfer txf) 
    {
	this.codec = codec;
	this.vxf = vxf;
        this.txf = txf;
    }

    public String name() {
	return this.getClass().getName();
    }

    public void destroy() {
    }

    public void send_request(ClientRequestInfo ri) {
	ObjectImpl target = (ObjectImpl)ri.effective_target();
	// Collocated calls skip both contexts, so in-process invocations carry no view or session
	// data.
	if (target._is_local())
	    return;

	sendView(ri);
        sendSessionState(ri);
    }

    public void send_poll(ClientRequestInfo ri) {
    }

    public void receive_reply(ClientRequestInfo ri) {
	receiveView(ri);
        receiveSessionState(ri);
    }

    public void receive_exception(ClientRequestInfo ri) {
	receiveView(ri);
        receiveSessionState(ri);
    }

    public void receive_other(ClientRequestInfo ri) {
	receiveView(ri);
        receiveSessionState(ri);
    }

    protected void sendView(ClientRequestInfo ri) {
	ViewContext view = vxf.getCurrentView();
	if (view == null)
            return;

	ServiceContext sctx = new ServiceContext();
        sctx.context_id = ViewContextService.value;
	try {
	    // The no-argument ORB.init() returns the singleton ORB, which is used here only to create
	    // the Any.
	    Any a = ORB.init().create_any();
	    ViewContextHelper.insert(a, view);
	    sctx.context_data = codec.encode_value(a);
	} catch (Exception ex) {
	    // Any encoding failure reaches the caller as a CORBA INTERNAL system exception, and the
	    // request is not sent.
	    throw new INTERNAL();
	}
	// Because replace is false, adding a second ViewContext with the same id raises BAD_INV_ORDER
	// instead of overwriting the first.
	ri.add_request_service_context(sctx, false);
    }

    protected void receiveView(ClientRequestInfo ri) {
	ServiceContext sctx = null;
	try {
	    // The standard interceptor API raises BAD_PARAM when the reply has no context with this
	    // id, so an absent view is handled as a normal case.
	    sctx = ri.get_reply_service_context(
			ViewNegotiationService.value);
	} catch (BAD_PARAM ex) {
	    // Reply does not have ViewNegotiation service context.
	    return;
	}

	ViewNegotiation view;
	try {
	    Any a = codec.decode_value(sctx.context_data, 
					ViewNegotiationHelper.type());
            view = ViewNegotiationHelper.extract(a);
	} catch (Exception ex) {
	    // A malformed ViewNegotiation fails the reply with INITIALIZE, and the stored view stays
	    // unchanged.
	    throw new INITIALIZE();
	}

	vxf.setCurrentView(view);
    }

    protected void receiveSessionState(ClientRequestInfo ri) {
        ServiceContext sctx = null;
        try {
            sctx = ri.get_reply_service_context(SessionStateService.value);
        } catch (BAD_PARAM ex) {
            //No session state in reply service context.
            return;
        }

        // An empty payload tells the client to drop its stored state: zero bytes calls
        // removeSessionState, while five bytes are stored as they are.
        if (sctx.context_data.length != 0) {
            txf.setSessionState(ri, sctx.context_data);
        } else {
            txf.removeSessionState(ri);
        }
    }

    protected void sendSessionState(ClientRequestInfo ri) {
        // Null means there is no state for this request, so no context is added. Any bytes
        // returned are sent without encoding.
        byte[] state = txf.getSessionState(ri);
        if (state != null) {
            ServiceContext sctx = new ServiceContext();
            sctx.context_id = SessionStateService.value;
            sctx.context_data = state;
            // Because replace is true, this context overwrites any session context already on the
            // request instead of raising an error.
            ri.add_request_service_context(sctx, true);
        }
    }
}
