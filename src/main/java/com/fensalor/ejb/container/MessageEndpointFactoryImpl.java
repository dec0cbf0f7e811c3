/*
 * Endpoint factory handed to the message provider at activation. Each endpoint it creates is a
 * dynamic proxy implementing MessageEndpoint and the container's listener interface, backed by its
 * own MessageEndpointHandler that routes calls into the container. It also answers, from the
 * container's method descriptor, whether a listener method is delivered in a transaction.
 */
package com.fensalor.ejb.container;

import com.fensalor.connector.cxmgr.XAResourceHandle;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.resource.spi.UnavailableException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

public class MessageEndpointFactoryImpl implements MessageEndpointFactory {
    private MessageDrivenContainer container;

    public MessageEndpointFactoryImpl(MessageDrivenContainer container) {
	this.container = container;
    }

    public MessageEndpoint createEndpoint(XAResource xares)
			throws UnavailableException {
	try {
	    ClassLoader loader = container.getClassLoader();
	    // Both interfaces are taken through the container's class loader, which also defines the
	    // proxy class.
	    Class endpointClass = loader.loadClass("javax.resource.spi.endpoint.MessageEndpoint");
	    Class listenerClass = container.getMessageListenerType();
	    // A supplied XAResource is wrapped so the handler can register it with each invocation;
	    // null means no resource.
	    XAResourceHandle resource = xares == null ? null : new XAResourceHandle(xares);
	    MessageEndpointHandler handler = new MessageEndpointHandler(container, resource);
	    Class[] interfaces = {endpointClass,listenerClass};
	    return (MessageEndpoint)Proxy.newProxyInstance(loader, interfaces, handler);
	} catch (ClassNotFoundException ex) {
	    throw new UnavailableException(ex);
	}
    }

    public boolean isDeliveryTransacted(Method method) throws NoSuchMethodException {
	MethodDesc md = container.getMethodDesc(method);
	int txAttr = md.getTxAttr();
	// Attributes 3, 4 and 5 count as transacted; bean-managed methods, which the container gives
	// attribute 1, report false.
	return txAttr == 3
		|| txAttr == 4
		|| txAttr == 5;
    }

    public MessageEndpoint createEndpoint(XAResource xa, long timeout) throws UnavailableException {
        // The variant with a timeout always throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /** Unique among the endpoints of the server: the container name. */
    public String getActivationName() {
        return container.getName();
    }

    public Class<?> getEndpointClass() {
        return container.getEJBClass();
    }
}
