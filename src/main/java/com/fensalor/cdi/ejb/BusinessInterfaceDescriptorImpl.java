/*
 * Wraps one interface class as a business-interface descriptor; getInterface returns the class
 * given to the constructor.
 */
package com.fensalor.cdi.ejb;

import com.fensalor.org.jboss.weld.ejb.spi.BusinessInterfaceDescriptor;

public class BusinessInterfaceDescriptorImpl<T> implements BusinessInterfaceDescriptor<T>{
	
	private Class<T> intf;
	
	public BusinessInterfaceDescriptorImpl(Class<T> intf) {
		this.intf = intf;
	}

	@Override
	public Class<T> getInterface() {
		return intf;
	}

}
