/*
 * Authorization provider that resolves group names through Security.getGroup; init and destroy do
 * nothing.
 */
package com.fensalor.security;

import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.realm.AuthorizationProvider;
import com.fensalor.security.realm.InitialException;

import java.rmi.RemoteException;
import java.security.acl.Group;

public class FileAuthorizationProviderImpl implements AuthorizationProvider {
	
    public FileAuthorizationProviderImpl() {		
	}
    
	public void destroy() {
		
	}
	
	public void init(String realmName, RealmConfig config) throws InitialException {
		
	}
	
	public Group getGroup(String name) {
		try {
			return Security.getGroup(name);
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
