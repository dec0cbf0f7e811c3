/*
 * Keeps the activation records that message providers share. Each activation goes to the resource
 * adapter first and is then stored with its factory and spec under a new id, so deactivation can
 * hand the same pair back to the adapter.
 */
package com.fensalor.connector.inflow;

import com.fensalor.deploy.runtime.MessageDrivenBeanModel;
import com.fensalor.util.IntHashtable;
import com.fensalor.util.Pair;

import java.util.concurrent.atomic.AtomicInteger;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.endpoint.MessageEndpointFactory;

public abstract class MessageProviderSupport implements MessageProvider {

	private IntHashtable<Pair<MessageEndpointFactory, ActivationSpec>> activations;

	/**
	 * Static, so all provider instances draw ids from one counter and never hand out the same id
	 * twice; the first id is 1.
	 */
	private static AtomicInteger nextActivationId = new AtomicInteger();

	protected MessageProviderSupport() {
		activations = IntHashtable.make();
	}

	public int endpointActivation(MessageEndpointFactory factory, MessageDrivenBeanModel mdbm)
			throws ResourceException {
		return endpointActivation(factory, createActivationSpec(mdbm));
	}

	public int endpointActivation(MessageEndpointFactory factory, ActivationSpec spec)
			throws ResourceException {
		ResourceAdapter ra = getResourceAdapter();
		// Runs before an id is taken, so if the adapter throws, nothing is recorded.
		ra.endpointActivation(factory, spec);
		int activationId = nextActivationId.incrementAndGet();
		activations.put(activationId, Pair.make(factory, spec));
		return activationId;
	}

	public void endpointDeactivation(int activationId) {
		// Unknown or already removed ids yield null and are ignored.
		Pair<MessageEndpointFactory, ActivationSpec> pair = activations.remove(activationId);
		if (pair != null) {
			ResourceAdapter ra = getResourceAdapter();
			ra.endpointDeactivation(pair.getFirst(), pair.getSecond());
		}
	}

}
