/*
 * Declares a pluggable source of inbound messages: it exposes its resource adapter and listener
 * type, builds activation specs from a bean model, and activates endpoints under an int id that
 * later deactivates them.
 */
package com.fensalor.connector.inflow;

import com.fensalor.deploy.runtime.MessageDrivenBeanModel;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.endpoint.MessageEndpointFactory;

/**
 * 消息提供者接口, 用于提供一种传输、分发消息的机制.
 */
public interface MessageProvider {

	ResourceAdapter getResourceAdapter();

	Class getMessageListenerType();

	ActivationSpec createActivationSpec(MessageDrivenBeanModel mdbm) throws ResourceException;

	int endpointActivation(MessageEndpointFactory factory, ActivationSpec spec) throws ResourceException;

	int endpointActivation(MessageEndpointFactory factory, MessageDrivenBeanModel mdbm) throws ResourceException;

	void endpointDeactivation(int activationId);

}
