package com.fensalor.web.container;

import com.fensalor.security.Role;

import java.security.Permissions;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.jacc.WebUserDataPermission;

/**
 * This class is for constraints that are derived from security-constraint
 * and apply to one URL pattern.
 */
public class URLPattern {
    /**
     * Pattern kinds in servlet mapping order; patternType() picks one from the raw pattern text,
     * after colons are escaped.
     */
    static final int EXACT = 0;
    static final int PREFIX = 1;
    static final int EXTENSION = 2;
    static final int DEFAULT = 3;
	
    /**
     * An empty method list in a WebUserDataPermission or WebResourcePermission action means every
     * HTTP method.
     */
    static final String ALL_METHOD_ACTION = "";
    
    public static final String ESCAPED_COLON = "%3A";

    // pattern type for this URL constraint - exact, prefix, extension or default
    int patternType;
    
    // length of the url-pattern - used for longest prefix match
    int patternLength;
    
    // set to true in following scenario
    // <security-constraint>
    //   <web-resource-collection>
    //     <url-pattern>*.com</url-pattern>
    //   </web-resource-collection>
    //   <auth-constraint/>
    // </security-constraint>
    // <security-constraint>
    //   <web-resource-collection>
    //     <url-pattern>*.gov</url-pattern>
    //   </web-resource-collection>
    //   <auth-constraint/>
    // </security-constraint>
    // <security-constraint>
    //   <web-resource-collection>
    //     <url-pattern>/samples/*.gov</url-pattern>
    //     <url-pattern>/samples/*.com</url-pattern>
    //   </web-resource-collection>
    // </security-constraint>
    // Here the third "security-constraint" is not applicable as its lengthier
    // then prefix matches for its URL's are from prior two "security-constraint".
    boolean irrelevant;

    // url-pattern for this constraint
    StringBuffer patternSpec;
    
    // Transport/access/etc. actions specification for other methods
    MethodInfo otherMethodSpec;
    
    // Transport/access/etc. actions specification for those who can not
    // omit methods from method list
    Map<String, MethodInfo> methodMap;

    /**
     * The pattern length is taken after colon escaping, so "/a:b" gives a patternLength of 6
     * ("/a%3Ab"), and qualifiers appended later never count toward it.
     */
    public URLPattern(String pathSpec) {
    	// In web.xml, ":" char is not supported to be used in url-pattern.
    	// In order to smoothly integrate special url like "/activate:login",
    	// we replace ":" with "%3A".
    	pathSpec = pathSpec.replaceAll(":", ESCAPED_COLON);
    	
    	// check its type of url-pattern 
    	this.patternType = patternType(pathSpec);
    	this.patternLength = pathSpec.length();   	

    	// "irrelevant" set to "false" by default
    	this.irrelevant = false;
    	
    	this.patternSpec = new StringBuffer(pathSpec);
    	this.otherMethodSpec = new MethodInfo(null, null);
    	this.methodMap = new HashMap<String,MethodInfo>();
    }

    static int patternType(String pathSpec) {
    	if (pathSpec.startsWith("*.")) return EXTENSION;
        if (pathSpec.startsWith("/") && pathSpec.endsWith("/*")) return PREFIX;
        if (pathSpec.equals("/")) return DEFAULT;
        return EXACT;
    }
    
    // 1: none, 2: integral, 4: confidential, 0: unsupported guarantee
    static int transportType(String transportGuarantee) {
    	// Any unrecognised non-empty value gives 0, which matches no transport bit, unlike an
    	// empty or null value, which gives 1 (none).
    	int givenType, type = 0;
    	if (transportGuarantee == null || transportGuarantee.length() == 0 || 
    		transportGuarantee.equalsIgnoreCase("none")) {
    		type = 1;
    	} else {
    		if (transportGuarantee.equalsIgnoreCase("INTEGRAL")) {
    			givenType = 2;
    		} else if (transportGuarantee.equalsIgnoreCase("CONFIDENTIAL")) {
    			givenType = 4;
    		} else {
    			// It's just unsupported scenario, and we use no transport type
    			// under such scenario.
    			givenType = 0;
    		}
    		type |= givenType;
    	}
    	return type;
    } 
    
    static boolean matches (String pattern, String path) {
		// Matches in servlet URL-pattern style: exact, then path prefix, then extension, then the
		// default "/" pattern, which matches any path.
		if (pattern.equals (path)) return true;
		if (pattern.startsWith ("/") && pattern.endsWith ("/*")) {
		    pattern = pattern.substring (0, pattern.length () - 2);
		    int length = pattern.length ();
		    if (length == 0) return true;
		    return path.startsWith (pattern) && 
				(path.length () == length || 
				 path.substring (length).startsWith ("/"));
		}
		if (pattern.startsWith ("*.")) {
		    int slash = path.lastIndexOf ('/');
		    int period = path.lastIndexOf ('.');
		    // The period must come after the last slash, so "*.com" matches "/x/y.com" but not
		    // "/x.com/y".
		    return slash >= 0 && period > slash && path.endsWith (pattern.substring (1));
		}
		if (pattern.equals ("/")) return true;
		return false;
	}

    /**
     * Once any qualifier matches this pattern's own base text, the pattern is marked irrelevant;
     * the qualifier is still appended as ":aspect".
     */
    void addQualifier(String aspect) {
    	aspect = aspect.replaceAll(":", ESCAPED_COLON);
    	// Only the first patternLength characters are the base pattern, because earlier qualifiers
    	// have already been appended to patternSpec.
    	if (matches (aspect, patternSpec.substring (0, patternLength))) {
		    irrelevant = true;
    	}
    	patternSpec.append(":").append(aspect);
    }
    
    /**
     * A new entry inherits from otherMethodSpec, so a method first named here starts with the
     * settings already given to unlisted methods.
     */
    private MethodInfo addMethodInfo(String method) {
    	MethodInfo result = methodMap.get(method);
    	if (result == null) {
    		result = new MethodInfo(method, otherMethodSpec);
    		methodMap.put(method, result);
    	}
    	return result;
    }
    
    /*
     * <transport-guarantee> for specified methods, as well as omitted 
     * <http-method>.
     */
    void setTransportTypeForMethods(String transportGuarantee,
    		String[] mthds, boolean omission) {
    	Collection cc = null;
    	if (mthds != null) {
    		cc = Arrays.asList(mthds);
    	}
    	setTransportTypeForMethods(transportGuarantee, cc, omission);
    }
    
    /**
     * Transport bits are only ever ORed in, so repeated constraints for the same method build up
     * the set of allowed guarantees.
     */
    void setTransportTypeForMethods(String transportGuarantee, 
    		Collection<String> mthds, boolean omission) {
		int type = transportType(transportGuarantee);
    	MethodInfo info;
    	boolean methodEmpty = (mthds == null || mthds.size() == 0);
    	
    	if (!methodEmpty) {
    		for (String m : mthds) {
    			info = addMethodInfo(m);
    			if (!omission) {
        			info.transportType |= type;
    			}
    		}
    	}
    	
    	// An omission list or an empty list applies the guarantee to unlisted methods, then to
    	// every already-known method outside mthds. When mthds is null, every known method
    	// receives it.
    	if (omission || methodEmpty) {
    		otherMethodSpec.transportType |= type;
        	Collection<String> cc = getRetainNonOmissionMethods(mthds);
        	if (cc.size() > 0) {
        		setTransportTypeForMethods(transportGuarantee, cc, false);
        	}
    	}
    }

    /*
     * This method is invoked to control transport for user data permit or not.
     */
    void fillPermissionsForTransport(Permissions unchecked) {
    	// The JACC permission name is the pattern with its ":" qualifiers attached.
    	String name = this.patternSpec.toString(), actions = null;
    	// 1: none transport
    	boolean isOtherTransNone = otherMethodSpec.isTransportAllowed(1);
    	Collection<String> allNoneTransMethodNames = getTransportMethodNames(1);
  
    	// Create permission to say "none transport is fine for listed methods"
    	if (isOtherTransNone) {
    		// When unlisted methods allow none, every known method except those that also allow
    		// none is excluded with "!".
    		Collection<String> nonNone = getRetainNonOmissionMethods(allNoneTransMethodNames);
    		if (!nonNone.isEmpty()) {
    			actions = "!" + getActions(nonNone);
    		} else { 
    			actions = ALL_METHOD_ACTION;
    		}
    	} else if (!allNoneTransMethodNames.isEmpty()) {
    		actions = getActions(allNoneTransMethodNames);
    	}
    	
    	if (actions != null) {
    		actions = actions + ":" + MethodInfo.getTransportTypeString(1);
    		unchecked.add(new WebUserDataPermission(name, actions));
    	}
    	
    	// Create permission to say integral transport (2) should be used, none, if allowed, is disallowed
    	actions = getActionsForNonNoneTransport(2,
    			isOtherTransNone, allNoneTransMethodNames);
    	if (actions != null) {
    		unchecked.add(new WebUserDataPermission(name, actions));
    	}

    	// Create permission to say confidential transport (4) should be used, integral/
    	// none, if allowed, is disallowed
    	actions = getActionsForNonNoneTransport(4,
    			isOtherTransNone, allNoneTransMethodNames);
    	if (actions != null) {
    		unchecked.add(new WebUserDataPermission(name, actions));
    	}
    }

    /**
     * Builds actions for integral (2) or confidential (4). Methods that already allow none are
     * left out, since the none permission covers them. Returns null when no permission is needed.
     */
    private String getActionsForNonNoneTransport(int givenType, boolean isOtherTransNone,
    		Collection<String> allNoneTransMethodNames) {
    	String actions = null;
    	// 1 is the none transport
    	if (givenType == 1) {
    		// Type 1 is handled separately by fillPermissionsForTransport.
    		throw new IllegalArgumentException();
    	}
    	
    	Collection ccMethods = getTransportMethodNames(givenType);
    	Collection<String> retainNonNone = getRetainNonOmissionMethods(
    					ccMethods, allNoneTransMethodNames);
    	if (otherMethodSpec.isTransportAllowed(givenType)) {
    		// All other methods ask for NONE / INTEGRAL / CONFIDENTIAL
    		if (isOtherTransNone) {
    			// All "other" are none, and given is better than none
    			if (retainNonNone.isEmpty()) {
    				return null;
    			}
    			actions = getActions(retainNonNone);
    		} else {
    			// Other methods are either integral or confidential
    			actions = ALL_METHOD_ACTION;
    			// Every known method that did not ask for this type is excluded, so "!" covers
    			// only the methods that did not request it.
    			Collection<String> retainNone = getRetainNonOmissionMethods(
    					retainNonNone);
    			if (retainNone.size() > 0) {
    				actions = "!" + getActions(retainNone);
    			}
    		}
    	} else {
    		// other methods are only allowed for a higher/stronger transport
    		actions = getActions(retainNonNone);
    	}
    	
    	if (actions != null) {
    		actions = actions + ":" + MethodInfo.getTransportTypeString(givenType);
    	}
    	return actions;
    }
    
    /*
     * Excluded method for specified methods, as well as omitted 
     * <http-method>.
     */
    void addExcludedMethods(String[] mthds, boolean omission) {
    	Collection cc = null;
    	if (mthds != null) {
    		cc = Arrays.asList(mthds);
    	}
    	addExcludedMethods(cc, omission);
    }
    
    /**
     * Same scope rules as setTransportTypeForMethods: listed methods, or unlisted methods plus
     * known ones outside the omission list.
     */
    void addExcludedMethods(Collection<String> mthds, boolean omission) {
    	MethodInfo info;
    	
    	if (mthds != null && mthds.size() > 0) {
    		for (String m : mthds) {
    			info = addMethodInfo(m);
    			if (!omission) {
        			info.excluded = true;
    			}
    		}
    	}
    	
    	if (omission || (mthds == null || mthds.size() == 0)) {
    		otherMethodSpec.excluded = true;
        	Collection<String> cc = getRetainNonOmissionMethods(mthds);
        	if (cc.size() > 0) {
        		addExcludedMethods(cc, false);
        	}
    	}
    }
    
    /**
     * Returns null when nothing is excluded, "" when all methods are excluded, a "!" list when all
     * but some are excluded, or a plain list.
     */
    String getExcludedActions() {
    	String actions = null;
    	
    	Collection<String> allExcludedMethodNames = getExcludedMethodNames();
    	if (otherMethodSpec.excluded) {
    		// All methods in app
    		actions = ALL_METHOD_ACTION;
    		Collection<String> retain = getRetainNonOmissionMethods(allExcludedMethodNames);
    		if (retain.size() > 0) {
    			actions = "!" + getActions(retain);
    		}
    	} else if (allExcludedMethodNames.size() > 0) {
    		actions = getActions(allExcludedMethodNames);
    	}
    	return actions;
    }

    private Collection<String> getExcludedMethodNames() {
    	Set<String> excludedMethods = new HashSet<String>();
    	for(MethodInfo info : methodMap.values()) {
    		if (info.excluded) {
    			excludedMethods.add(info.method);
    		}
    	}

    	return excludedMethods;
    }
    
    private Collection<String> getNoAuthMethodNames() {
    	Set<String> methods = new HashSet<String>();
    	for(MethodInfo info : methodMap.values()) {
    		if (!info.isAuthConstrained()) {
    			methods.add(info.method);
    		}
    	}

    	return methods;
    }

    private Set<String> getTransportMethodNames(int type) {
    	Set<String> methods = new HashSet<String>();
    	for(MethodInfo info : methodMap.values()) {
    		if (info.isTransportAllowed(type)) {
    			methods.add(info.method);
    		}
    	}

    	return methods;
    }
    
    
    /**
     * Same four-way result as getExcludedActions, based on methods that have no auth constraint.
     */
    String getUncheckedActions() {
    	String actions = null;
    	
    	Collection<String> allNoAuthMethodNames = getNoAuthMethodNames();
    	if (!otherMethodSpec.isAuthConstrained()) {
    		// All methods in app
    		actions = ALL_METHOD_ACTION;
    		Collection<String> retain = getRetainNonOmissionMethods(allNoAuthMethodNames);
    		if (retain.size() > 0) {
    			actions = "!" + getActions(retain);
    		}
    	} else if (allNoAuthMethodNames.size() > 0) {
    		actions = getActions(allNoAuthMethodNames);
    	}
    	return actions;
    }
    
    /*
     * Role names for specified methods, as well as omitted 
     * <http-method>.
     */
    void addRoleForMethods(Role[] allRoles, String[] roles, String[] mthds, boolean omission) {
    	Collection mmss = null;
    	if (mthds != null) {
    		mmss = Arrays.asList(mthds);
    	}
    	addRoleForMethods(allRoles, roles, mmss, omission);
    }

    /**
     * "*" expands to the name of every role in allRoles; duplicates are skipped so each role list
     * holds each name once.
     */
    void addRoleForMethods(Role[] allRoles, String[] roles, Collection<String> mthds, 
    		boolean omission) {
    	MethodInfo info;
    	
    	if (mthds != null && mthds.size() > 0) {
    		for (String m : mthds) {
    			info = addMethodInfo(m);
    			if (!omission) {
        			// roles must not be null when any method is listed and omission is false, or
        			// when omission or an empty list applies.
        			for (String r : roles) {
        				if (r.equals("*")) {
        					for (Role allRole : allRoles) {
        						String rName = allRole.getName();
            					if (!info.roles.contains(rName)) {
            						info.roles.add(rName);
            					}
        					}
        				} else {
        					if (!info.roles.contains(r)) {
        						info.roles.add(r);
        					}
        				}
        			}
    			}
    		}
    	}
    	
    	if (omission || (mthds == null || mthds.size() == 0)) {
			for (String r : roles) {
				if (r.equals("*")) {
					for (Role allRole : allRoles) {
						String rName = allRole.getName();
    					if (!otherMethodSpec.roles.contains(rName)) {
    						otherMethodSpec.roles.add(rName);
    					}
					}
				} else {
        			if (!otherMethodSpec.roles.contains(r)) {
        				otherMethodSpec.roles.add(r);
        			}
				}
			}
			
			// Go recursively for all methods other than those in <http-method> list
    		Collection<String> cc = getRetainNonOmissionMethods(mthds);
        	if (cc.size() > 0) {
        		addRoleForMethods(allRoles, roles, cc, false);
        	}
    	}
    }
    
    /*
     * This method produces following roles and corresponding actions, which 
     * is for role permit control.
     */
    Map<String, String> getRoleActions() {
    	String actions;
    	Map<String, Collection<String>> roleMap = getRoleMethodsMap(); 		
    	List<String> roles = null;
    	Map<String, String> map = new HashMap<String, String>();
    	
    	// An excluded otherMethodSpec yields no role grants for unlisted methods.
    	if (!otherMethodSpec.excluded && otherMethodSpec.isAuthConstrained()) {
    		// There are case like following
    		// <http method='GET'><role-name>R1</role-name></http-name>
    		// <role-name>R1</role-name>
    		// <role-name>R2</role-name>
    		// 
    		// For role "R1", we do not need to make it as "!GET", even there are
    		// "otherMethod" permission == all roles
    		roles = otherMethodSpec.roles;
    		for (String role : roles) {
    			Collection<String> retainMethods = getRetainNonOmissionMethods(getNoAuthMethodNames());
    			
    			Collection<String> roleMethods = roleMap.get(role);
    			if (roleMethods != null) {
    				retainMethods = getRetainNonOmissionMethods(roleMethods);
    			}

    			actions = null;
    			// A null value in the map means the role is granted every method.
    			if (retainMethods != null && !retainMethods.isEmpty()) {
    				actions = "!" + getActions(retainMethods);
    			}
    			map.put(role, actions);
    		}
    	}

    	// Roles already handled for unlisted methods are skipped, so each role keeps a single
    	// entry.
    	if (!methodMap.isEmpty()) {
    		for (Map.Entry<String, Collection<String>> entry : roleMap.entrySet()) {
    			String roleName = entry.getKey();
    			if (roles != null && roles.contains(roleName)) {
    				continue;
    			}
    			Collection<String> roleMethods = entry.getValue();
    			if (!roleMethods.isEmpty()) {
    				map.put(roleName, getActions(roleMethods));
    			}
    		}
    	}
    	
    	return map;
    }
    
    private Collection<String> getRetainNonOmissionMethods(Collection<String> methodOmissions) {
    	return getRetainNonOmissionMethods(methodMap.keySet(), methodOmissions);
    }
    
    /**
     * Returns a new set, so callers can change it without affecting methodMap.
     */
    private Collection<String> getRetainNonOmissionMethods(Collection<String> allMethods,
    		Collection<String> methodOmissions) {
    	Set<String> cloneList = new HashSet<String>(allMethods);
    	if (methodOmissions != null && methodOmissions.size() > 0) {
    		cloneList.removeAll(methodOmissions);
    	}
    	return cloneList;
    }
    
    private Map<String, Collection<String>> getRoleMethodsMap() {
    	Map<String, Collection<String>> rMap = new HashMap<String, Collection<String>>();
    	
    	for(MethodInfo spec : methodMap.values()) {
    		if (!spec.excluded && spec.isAuthConstrained()) {
    			for(String role : spec.roles) {
    				Collection<String> rm = rMap.get(role);
    				if (rm == null) {
    					rm = new HashSet<String>();
    					rMap.put(role, rm);
    				}
					rm.add(spec.method);
    			}
    		}
    	}
    	
    	return rMap;
    }

    /**
     * Method order follows set iteration order, so the order within the list is not fixed.
     */
    private static String getActions(Collection<String> methods) {
    	if (methods == null || methods.size() == 0) {
    		return null;
    	}
    	
    	StringBuffer actions = null;
    	for (String m : methods) {
        	if (actions == null) {
        		actions = new StringBuffer();
        	} else {
        		actions.append(",");
        	}
        	actions.append(m);
    	}
    	
    	return actions == null ? null : actions.toString();
    }

}
