/*
 * Serializable local no-interface view that wraps a component and forwards to the component's
 * local bean object. Equality defers to the component's isIdentical and hashing uses the component
 * key. On serialization it is replaced by the container name plus key, and deserializing looks
 * both up again through EJBService.
 */
package com.fensalor.ejb.container;

import com.fensalor.ejb.EJBService;
import com.fensalor.util.StringManager;

import java.io.Serializable;

public class EJBLocalBeanProxy
	implements Serializable
{

	private Component component;

	private static StringManager sm = StringManager.getManager();

	protected EJBLocalBeanProxy(Component c)
	{
		this.component = c;
	}

	public final Component getComponent()
	{
		assert (this.component != null);
		return this.component;
	}

	public boolean equals(Object obj)
	{
		// Any exception from isIdentical is treated as not equal.
		if (obj instanceof EJBLocalBeanProxy)
		{
			try
			{
				return this.component.isIdentical(obj);
			} catch (Exception ex)
			{
			}
		}
		return false;
	}

	public int hashCode()
	{
		Object key = this.component.getKey();
		// A null key hashes to 0.
		return key == null ? 0 : key.hashCode();
	}

	protected Object writeReplace()
	{
		return new SerialEJBLocalBeanProxy(this.component);
	}

	public Object getLocalBeanObject()
	{
		return this.component.getLocalBeanObject();
	}

	private static class SerialEJBLocalBeanProxy
			implements Serializable
	{

		private String name;
		private Object key;

		SerialEJBLocalBeanProxy(Component component)
		{
			this.name = component.getContainer().getName();
			this.key = component.getKey();
		}

		private Object readResolve()
		{
			EJBService ejbServ = EJBService.getInstance();
			// With no EJBService instance available the name and key cannot be resolved, so
			// deserialization fails.
			if (ejbServ == null)
			{
				throw new RuntimeException(EJBLocalBeanProxy.sm
						.get("LOCAL_OBJECT_IS_ONLY_FOR_LOCAL_CLIENT"));
			}
			Container container = ejbServ.getContainer(this.name);
			Component component = container.getComponent(this.key);
			return component.getLocalBeanObject();
		}
	}
}
