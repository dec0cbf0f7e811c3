/*
 * Carries the current transaction across CORBA calls as a TransactionService service context. On
 * the client side, send_request adds an empty context for local targets. For remote targets it
 * encodes the current control's PropagationContext with the codec, unless the request slot is
 * already set. On the server side, receive_request_service_contexts pushes a control onto the
 * TransactionCurrent for each incoming request, and send_reply, send_exception and send_other pop
 * it again.
 */
package com.fensalor.transaction.ots;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.PropagationContextHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * 控制传递拦截器类。
 *
 */
public class RequestInterceptor extends LocalObject
                                implements ClientRequestInterceptor,
                                ServerRequestInterceptor {
    /**
     * Source of the thread's current control and of the ORB; its push and pop stack follows each
     * server request.
     */
    private TransactionCurrent current;
    private Codec codec;
    /**
     * Slot read in send_request; a non-null value there keeps the context out of the request.
     */
    private int slotId;

    /**
     * 控制传递拦截器类构造函数。
     *
     * @param current
     * @param codec
     * @param slotId
     */
    public RequestInterceptor(TransactionCurrent current, Codec codec, int slotId) {
        this.current = current;
        this.codec = codec;
        this.slotId = slotId;
    }

    /**
     * 返回控制传递拦截器类名称。
     *
     * @return 返回控制传递拦截器类名称
     */
    public String name() {
        return getClass().getName();
    }

    /**
     * 注销函数。
     *
     */
    public void destroy() {
    }

    /**
     * 发送请求方法。
     *
     * @param ri
     */
    public void send_request(ClientRequestInfo ri)
        throws ForwardRequest
    {
        // The target is cast to ObjectImpl to ask whether the call stays in this process.
        ObjectImpl target = (ObjectImpl)ri.effective_target();

        if(target._is_local()) {
            ServiceContext sctx = new ServiceContext();
            sctx.context_id = org.omg.IOP.TransactionService.value;
            // An empty context marks a local call; on receipt it makes the server push its own
            // current control again.
            sctx.context_data = new byte[0];
            ri.add_request_service_context(sctx, true);
        } else {
            try {
                Any indicator = ri.get_slot(slotId);
                // Any slot value other than tk_null means no context is sent, so the request goes
                // out without a transaction.
                if (indicator.type().kind().value() != TCKind._tk_null) {
                    return;
                }
            } catch(InvalidSlot ex) {
                // never
                assert(false);
            }

            Control c = current.getCurrent();
            PropagationContext pctx = null;

            if(c != null) {
                // The out-call indicator is raised while the coordinator is asked for its context
                // and lowered in finally, even if that fails.
                current.setOutCallIndicator(true);

                try {
                    if(c instanceof ControlImpl) {
                        // A ControlImpl is asked for its local coordinator; any other Control goes
                        // through get_coordinator.
                        pctx = ((ControlImpl)c).get_local_coordinator().get_txcontext();
                    } else {
                        pctx = c.get_coordinator().get_txcontext();
                    }
                } catch(Exception ex) {
                     // Any failure leaves pctx null, so the request is sent without a transaction
                     // context instead of failing.
                     pctx = null;
                } finally {
                    current.setOutCallIndicator(false);
                }
            }

            if(pctx != null) {
                try {
                    Any pctx_any = current.orb().create_any();
                    org.omg.CosTransactions.PropagationContextHelper.insert(pctx_any, pctx);
                    ServiceContext sctx = new ServiceContext();
                    sctx.context_id = org.omg.IOP.TransactionService.value;
                    // The PropagationContext is wrapped in an Any and encoded;
                    // receive_request_service_contexts decodes it with the same helper type.
                    sctx.context_data = codec.encode_value(pctx_any);
                    ri.add_request_service_context(sctx, true);
                } catch(InvalidTypeForEncoding ex) {
                    throw new INTERNAL();
                }
            }
        }
    }

    /**
     * 轮询方法。
     *
     * @param ri
     */
    public void send_poll(ClientRequestInfo ri) {
    }

    /**
     * 接受应答方法。
     *
     * @param ri
     */
    public void receive_reply(ClientRequestInfo ri) {
    }

    /**
     * 接受例外方法。
     *
     * @param ri
     */
    public void receive_exception(ClientRequestInfo ri) {
    }

    /**
     * 接收其他方法。
     *
     * @param ri
     */
    public void receive_other(ClientRequestInfo ri) {
    }

    /**
     * 接收请求服务内容。
     *
     * @param ri
     */
    public void receive_request_service_contexts(ServerRequestInfo ri)
        throws ForwardRequest
    {
        ServiceContext sctx = null;

        try {
            // BAD_PARAM means the request carries no transaction context; null is still pushed so
            // the pop on the way out stays balanced.
            sctx = ri.get_request_service_context(org.omg.IOP.TransactionService.value);
        } catch(BAD_PARAM ex) {
            // 请求中没有事务上下文
            current.pushCurrent(null);
            return;
        }

        if(sctx.context_data.length == 0) {
            current.pushCurrent(current.getCurrent());
            return;
        }

        PropagationContext pctx;

        try {
            Any any = codec.decode_value(sctx.context_data, org.omg.CosTransactions.PropagationContextHelper.type());
            pctx = org.omg.CosTransactions.PropagationContextHelper.extract(any);
        } catch(TypeMismatch ex) {
            // A context that cannot be decoded is raised as INTERNAL and nothing is pushed.
            throw new INTERNAL();
        } catch(FormatMismatch ex) {
            throw new INTERNAL();
        }

        // The propagated context is mapped to a Control, which becomes current for this request.
        Control control = current.getControl(pctx);
        current.pushCurrent(control);
    }

    /**
     * 接收请求方法。
     *
     * @param ri
     */
    public void receive_request(ServerRequestInfo ri) {
    }

    /**
     * 发送应答方法。
     *
     * @param ri
     */
    public void send_reply(ServerRequestInfo ri) {
        // Pops the control pushed in receive_request_service_contexts.
        current.popCurrent();
    }

    /**
     * 发送例外方法。
     *
     * @param ri
     */
    public void send_exception(ServerRequestInfo ri) {
        current.popCurrent();
    }

    /**
     * 发送其他方法。
     *
     * @param ri
     */
    public void send_other(ServerRequestInfo ri) {
        current.popCurrent();
    }
}
