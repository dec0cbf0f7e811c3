/*
 * Resolves a group name to a Group of principals for the realm set by init, which must run first.
 * Names in assignGroups become a group whose membership is decided per call, without LDAP. Any
 * other name is looked up by an LDAP search on the shared connection pool. Each value of the
 * member attribute is cut down to its first attribute value and added as a principal. destroy
 * shuts the pool down.
 */
package com.fensalor.security;

import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.realm.AuthorizationProvider;
import com.fensalor.security.realm.InitialException;

import java.security.Principal;
import java.security.acl.Group;
import java.util.logging.Level;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;

public class Ldap2AuthorizationProviderImpl extends Ldap2Base implements AuthorizationProvider {

	private String realmName;

	public Group getGroup(String groupName) {
		
		// Names in assignGroups are matched raw, before encoding, and accept every principal
		// except the literal anonymous name.
		if (assignGroups.contains(groupName)) {
			return new GroupImpl(groupName){
				public boolean isMember(Principal member) {
					if(!member.getName().equals("*anonymous*")){
						return true;
					}
					return false;
				}				
			};
		}

		
		Group group = new GroupImpl(groupName);

		// The name is escaped before it is put into the filter, so that special characters in it
		// cannot reshape the search.
		groupName = RFC2254Encode(groupName);
		String gropuid = grouptarget + "=" + groupName;

		LDAPConnection conn = pool.getConnection();
		try {
			String[] targets = new String[] { groupMember };
			// Only the member attribute is requested, and a search with no match returns the empty
			// group.
			LDAPEntry result = groupSearch(conn, getProperty("group-base-dn"), gropuid, targets);
			if (result == null) {
				return group;
			}

			LDAPAttribute grpAttr = result.getAttribute(groupMember);
			if(grpAttr == null || grpAttr.size() == 0){
	        	return group;
	        }
			String[] members = grpAttr.getStringValueArray();
			int sz = members != null ? members.length : 0;

			for (int i = 0; i < sz; i++) {
				String s = members[i];
				// For "uid=jdoe,ou=people" this gives "jdoe". A value with no comma after its
				// first equals sign, such as "jdoe", is kept whole.
				int equalsIndex = s.indexOf("=");
				int commaIndex = s.indexOf(",");
				if(equalsIndex>-1&&commaIndex>equalsIndex){
					s = s.substring(equalsIndex + 1, commaIndex);
				}
				PrincipalImpl principle = new PrincipalImpl(s);
				principle.setRealmName(realmName);
				group.addMember(principle);
			}

		} catch (Exception e) {
			log
					.log(Level.WARNING, "security.exception", e);
		} finally {
			// The connection goes back to the pool on every path, including the early returns.
			pool.close(conn);
		}
		return group;
	}
	
	public void init(String realmName, RealmConfig config) throws InitialException {
		this.realmName = realmName;
		super.init(config.getProviderProperties());
	}

	public void destroy() {
		pool.destroy();
	}

}
