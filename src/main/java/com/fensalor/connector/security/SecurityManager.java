/*
 * Maps the calling user to a resource-side Subject for a managed connection factory, given
 * optional request info.
 */
package com.fensalor.connector.security;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * 将当前用户映射为资源主体的API.
 */
public interface SecurityManager {
	Subject getSubject(ManagedConnectionFactory mcf, ConnectionRequestInfo cxReqInfo) throws ResourceException;
}
