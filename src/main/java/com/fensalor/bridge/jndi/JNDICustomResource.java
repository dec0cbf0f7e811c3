/*
 * Wraps one JNDIResourceConfig as a managed server resource that can be bound by reference.
 * getReference produces a Reference naming the resource type and the factory class, and it carries
 * the whole config. JNDICustomResourceFactory later unpacks that config to build the object.
 */
package com.fensalor.bridge.jndi;

import com.fensalor.management.J2EEResource;
import com.fensalor.server.J2EEServer;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

/**
 * Custom JNDI resource; its reference carries the resource config for the factory.
 */
public class JNDICustomResource extends J2EEResource implements JNDICustomResourceMBean ,Referenceable {
	private String jndiName;
	private JNDIResourceConfig config;
	private String resType;
	private String resFac;
	public static final String CONFIG_KEY = "config_key";

	/**
	 * The type and factory are copied once, here; the config getter supplies the default factory
	 * when none is set.
	 */
	public JNDICustomResource(JNDIResourceConfig _config) {
		super("JNDICustomResource", _config.getJndiName(), J2EEServer.OBJECT_NAME);
		jndiName = _config.getJndiName();
		resType = _config.getResourceType();
		resFac = _config.getFactoryClass();
		this.config = _config;
    }


	public JNDIResourceConfig getConfig() {
		return config;
	}

	public String getResType() {
		return resType;
	}


	public String getResFac() {
		return resFac;
	}

	@Override
	public Reference getReference() throws NamingException {
		// A null factory location means the factory class is loaded locally rather than from a
		// codebase; the config travels under CONFIG_KEY, so it must stay Serializable.
		Reference ref = new Reference(getResType(),getResFac(),null);
        ref.add(new SerializableObjectRefAddr(CONFIG_KEY, getConfig()));
		return ref;
	}

}
