/*
 * Receives remote IIOP calls for a security controller object and forwards each one to a
 * MasterSecurityControllerImpl held in target. The ORB calls _invoke with an operation name and an
 * input stream. _invoke picks the operation, reads its arguments in a fixed order, calls the
 * matching target method, and writes either the result or a SecurityAdminException into the reply.
 * The Class objects used for value marshalling are looked up lazily through classOf and kept in
 * static fields shared by every instance. setTarget must be called before any call arrives, and
 * orb(ORB) connects this servant to an ORB.
 */
package com.fensalor.security;

import java.io.Serializable;
import java.rmi.Remote;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.acl.Group;
import java.util.Collection;

import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.ietf.jgss.GSSCredential;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.Servant;

/**
 * 用于远程访问 MasterSecurityControllerImpl
 */
public class _MasterSecurityControllerImpl_Tie extends Servant
	implements Tie {

	/**
	 * Set only by setTarget. Until then, every dispatched call dereferences null, and the
	 * resulting NullPointerException reaches the client as an UnknownException through the
	 * Throwable handler in _invoke.
	 */
	private MasterSecurityControllerImpl target = null;
	/**
	 * The single repository id this servant advertises; _all_interfaces returns it whatever POA
	 * and object id are passed.
	 */
	private static final String[] _type_ids = {
		"RMI:com.fensalor.security.MasterSecurityController:0000000000000000" };

	public _MasterSecurityControllerImpl_Tie() {
	}

	@Override
	public String[] _all_interfaces(POA poa, byte[] objectId) {
		// Both arguments are ignored, so every object id activated with this servant reports the
		// same interface.
		return (_type_ids);
	}

	/**
	 * Dispatches by switching first on the length of the operation name and then comparing the
	 * full name, so only names of a listed length are string-compared. When no name in a case
	 * matches, control falls into the following cases, whose comparisons also fail, and it ends at
	 * default with BAD_OPERATION. For example, "getUserX" has 8 characters, so it fails getGroup
	 * and addGroup and every later case. Attribute reads arrive as "_get_" plus the attribute
	 * name, such as "_get_users" for getUsers.
	 */
	@Override
	@SuppressWarnings({"unchecked", "deprecation"})
	public OutputStream _invoke(String method, org.omg.CORBA.portable.InputStream _in,
				    ResponseHandler reply) throws SystemException {
		try {
		    // This cast is needed because read_value with a Class argument exists only on the
		    // CORBA 2.3 stream; a stream of another kind raises ClassCastException, which reaches
		    // the client as UnknownException.
		    org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream) _in;
		    switch (method.length()) {
		    case 7:
			if (method.equals("getUser")) {

			    // The ternary calls classOf only while the static field is still null and stores
			    // the result, so later calls reuse the cached Class.
			    String l1_id = (String) in.read_value(stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    Principal _result = target.getUser(l1_id);
			    org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
			    // The result is cast to Serializable before it is written; a null result passes
			    // the cast, while a non-serializable one throws ClassCastException and becomes an
			    // UnknownException.
			    out.write_value((Serializable) _result, principalClass != null ? principalClass : (principalClass = classOf("java.security.Principal")));
			    return out;
			}
			if (method.equals("addUser")) {

			    String l1_id = (String) in.read_value(stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    // Arguments are read one after another from the same stream, so the read order
			    // must match the order in which the caller wrote them.
			    Password l2_password = (Password) in.read_value(passwordClass != null ? passwordClass : (passwordClass = classOf("com.fensalor.security.Password")));
			    Principal _result;
			    try {
				_result = target.addUser(l1_id, l2_password);
			    } catch (SecurityAdminException ex1) {
				// A SecurityAdminException becomes a user exception reply: the repository id
				// string is written first, then the exception as a value, which lets the client
				// identify it and rebuild it. Any other exception from target falls to the outer
				// handlers instead.
				String l1_id1 = "IDL:com/fensalor/security/SecurityAdminEx:1.0";
				org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();
				out.write_string(l1_id1);
				out.write_value((Serializable) ex1, securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = classOf("com.fensalor.security.SecurityAdminException")));
				return out;
			    }
			    org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
			    out.write_value((Serializable) _result, principalClass != null ? principalClass : (principalClass = classOf("java.security.Principal")));
			    return out;
			}
		    // fall through
		    case 8:
			if (method.equals("getGroup")) {

			    String l1_id = (String) in.read_value(stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    Group _result = target.getGroup(l1_id);
			    org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
			    out.write_value((Serializable) _result, groupClass != null ? groupClass : (groupClass = classOf("java.security.acl.Group")));
			    return out;
			}
			if (method.equals("addGroup")) {

			    String l1_id = (String) in.read_value(stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    Group _result;
			    try {
				_result = target.addGroup(l1_id);
			    } catch (SecurityAdminException ex1) {
				String l1_id2 = "IDL:com/fensalor/security/SecurityAdminEx:1.0";
				org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();
				out.write_string(l1_id2);
				out.write_value((Serializable) ex1, securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = classOf("com.fensalor.security.SecurityAdminException")));
				return out;
			    }
			    org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
			    out.write_value((Serializable) _result, groupClass != null ? groupClass : (groupClass = classOf("java.security.acl.Group")));
			    return out;
			}
		    // fall through
		    case 10:
			if (method.equals("_get_users")) {

			    // The read-only attribute takes no arguments, so nothing is read from in before
			    // target is called.
			    Collection _result = target.getUsers();
			    org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
			    out.write_value((Serializable) _result, collectionClass != null ? collectionClass : (collectionClass = classOf("java.util.Collection")));
			    return out;
			}
			if (method.equals("deleteUser")) {

			    String l1_id = (String) in.read_value(stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    try {
				target.deleteUser(l1_id);
			    } catch (SecurityAdminException ex1) {
				String l1_id3 = "IDL:com/fensalor/security/SecurityAdminEx:1.0";
				org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();
				out.write_string(l1_id3);
				out.write_value((Serializable) ex1, securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = classOf("com.fensalor.security.SecurityAdminException")));
				return out;
			    }
			    // deleteUser returns nothing, so an empty normal reply signals that it completed
			    // without a SecurityAdminException.
			    return reply.createReply();
			}
		    // fall through
		    case 11:
			if (method.equals("impersonate")) {

			    String l1_id = (String) in.read_value(stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    // impersonate returns Object, so the result is written with Util.writeAny, which
			    // records its runtime type, instead of write_value against a declared class.
			    Object _result = target.impersonate(l1_id);
			    OutputStream out = reply.createReply();
			    Util.writeAny(out, _result);
			    return out;
			}
			if (method.equals("_get_groups")) {

			    Collection _result = target.getGroups();
			    org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
			    out.write_value((Serializable) _result, collectionClass != null ? collectionClass : (collectionClass = classOf("java.util.Collection")));
			    return out;
			}
			if (method.equals("deleteGroup")) {

			    String l1_id = (String) in.read_value(stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    try {
				target.deleteGroup(l1_id);
			    } catch (SecurityAdminException ex1) {
				String l1_id4 = "IDL:com/fensalor/security/SecurityAdminEx:1.0";
				org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();
				out.write_string(l1_id4);
				out.write_value((Serializable) ex1, securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = classOf("com.fensalor.security.SecurityAdminException")));
				return out;
			    }
			    return reply.createReply();
			}
		    // fall through
		    case 12:
			if (method.equals("getPrincipal")) {

			    String l1_id = (String) in.read_value(stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    Principal _result = target.getPrincipal(l1_id);
			    org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
			    out.write_value((Serializable) _result, principalClass != null ? principalClass : (principalClass = classOf("java.security.Principal")));
			    return out;
			}
		    // fall through
		    case 14:
			if (method.equals("_get_verifyKey")) {

			    // Like the other "_get_" operations, this one reads no arguments; the key is
			    // written as a PublicKey value.
			    PublicKey _result = target.getVerifyKey();
			    org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
			    out.write_value((Serializable) _result, publicKeyClass != null ? publicKeyClass : (publicKeyClass = classOf("java.security.PublicKey")));
			    return out;
			}
			if (method.equals("isUserDisabled")) {

			    String l1_id = (String) in.read_value(stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    boolean _result;
			    try {
				_result = target.isUserDisabled(l1_id);
			    } catch (SecurityAdminException ex1) {
				String l1_id5 = "IDL:com/fensalor/security/SecurityAdminEx:1.0";
				org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();
				out.write_string(l1_id5);
				out.write_value((Serializable) ex1, securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = classOf("com.fensalor.security.SecurityAdminException")));
				return out;
			    }
			    OutputStream out = reply.createReply();
			    // A boolean result is written as a primitive with write_boolean rather than as a
			    // value.
			    out.write_boolean(_result);
			    return out;
			}
			if (method.equals("changePassword")) {

			    String l1_id = (String) in.read_value(stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    Password l2_password = (Password) in.read_value(passwordClass != null ? passwordClass : (passwordClass = classOf("com.fensalor.security.Password")));
			    // Two Password values follow the id; they are read in this order and passed to
			    // changePassword in the same order.
			    Password l3_password1 = (Password) in.read_value(passwordClass != null ? passwordClass : (passwordClass = classOf("com.fensalor.security.Password")));
			    try {
				target.changePassword(l1_id, l2_password, l3_password1);
			    } catch (SecurityAdminException ex1) {
				String l1_id6 = "IDL:com/fensalor/security/SecurityAdminEx:1.0";
				org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();
				out.write_string(l1_id6);
				out.write_value((Serializable) ex1, securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = classOf("com.fensalor.security.SecurityAdminException")));
				return out;
			    }
			    return reply.createReply();
			}
			if (method.equals("addUserToGroup")) {

			    String l1_id = (String) in.read_value(stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    String l2_id = (String) in.read_value(stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    boolean _result;
			    try {
				_result = target.addUserToGroup(l1_id, l2_id);
			    } catch (SecurityAdminException ex1) {
				String l1_id7 = "IDL:com/fensalor/security/SecurityAdminEx:1.0";
				org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();
				out.write_string(l1_id7);
				out.write_value((Serializable) ex1, securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = classOf("com.fensalor.security.SecurityAdminException")));
				return out;
			    }
			    OutputStream out = reply.createReply();
			    out.write_boolean(_result);
			    return out;
			}
		    // fall through
		    case 15:
			if (method.equals("setUserDisabled")) {

			    String l1_id = (String) in.read_value(stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    // The flag is a primitive boolean, read with read_boolean directly after the
			    // string value rather than through read_value.
			    boolean l2_disabled = in.read_boolean();
			    try {
				target.setUserDisabled(l1_id, l2_disabled);
			    } catch (SecurityAdminException ex1) {
				String l1_id8 = "IDL:com/fensalor/security/SecurityAdminEx:1.0";
				org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();
				out.write_string(l1_id8);
				out.write_value((Serializable) ex1, securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = classOf("com.fensalor.security.SecurityAdminException")));
				return out;
			    }
			    return reply.createReply();
			}
			if (method.equals("getSecureRandom")) {

			    SecureRandom _result = target.getSecureRandom();
			    org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
			    out.write_value((Serializable) _result, secureRandomClass != null ? secureRandomClass : (secureRandomClass = classOf("java.security.SecureRandom")));
			    return out;
			}
		    // fall through
		    case 16:
			if (method.equals("getKrb5Principal")) {

			    // A String result is written as a value with the String class, as every string in
			    // this dispatcher is, rather than with write_string.
			    String _result = target.getKrb5Principal();
			    org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
			    out.write_value((Serializable) _result, stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    return out;
			}
		    // fall through
		    case 17:
			if (method.equals("createAccessToken")) {

			    // The reading order is id, then principal, then request type, and the target
			    // receives them in that same order.
			    String l3_id = (String) in.read_value(stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    Principal l2_prin = (Principal) in.read_value(principalClass != null ? principalClass : (principalClass = classOf("java.security.Principal")));
			    String l1_reqType = (String) in.read_value(stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    Object _result = target.createAccessToken(l3_id, l2_prin, l1_reqType);
			    OutputStream out = reply.createReply();
			    // Like impersonate, this Object result goes through writeAny, so its runtime type
			    // travels with it.
			    Util.writeAny(out, _result);
			    return out;
			}
			if (method.equals("getKrb5Credential")) {

			    GSSCredential _result = target.getKrb5Credential();
			    org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
			    out.write_value((Serializable) _result, gssCredentialClass != null ? gssCredentialClass : (gssCredentialClass = classOf("org.ietf.jgss.GSSCredential")));
			    return out;
			}
		    // fall through
		    case 19:
			if (method.equals("removeUserFromGroup")) {

			    String l1_id = (String) in.read_value(stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    String l2_id = (String) in.read_value(stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    boolean _result;
			    try {
				_result = target.removeUserFromGroup(l1_id, l2_id);
			    } catch (SecurityAdminException ex1) {
				String l1_id9 = "IDL:com/fensalor/security/SecurityAdminEx:1.0";
				org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();
				out.write_string(l1_id9);
				out.write_value((Serializable) ex1, securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = classOf("com.fensalor.security.SecurityAdminException")));
				return out;
			    }
			    OutputStream out = reply.createReply();
			    out.write_boolean(_result);
			    return out;
			}
		    // fall through
		    case 22:
			if (method.equals("_get_authenticatorPort")) {

			    int _result = target.getAuthenticatorPort();
			    OutputStream out = reply.createReply();
			    // A CORBA long is 32 bits, the same as a Java int, so write_long carries the port
			    // without narrowing; a port such as 8443 takes four bytes on the stream.
			    out.write_long(_result);
			    return out;
			}
			if (method.equals("_get_authenticatorHost")) {

			    String _result = target.getAuthenticatorHost();
			    org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
			    out.write_value((Serializable) _result, stringClass != null ? stringClass : (stringClass = classOf("java.lang.String")));
			    return out;
			}
		    // fall through
		    default:
			// Reached only after every comparison on the path fails, including names whose length
			// has no case at all.
			throw new BAD_OPERATION();
		    }
		} catch (SystemException ex) {
		    // ORB system exceptions, including the BAD_OPERATION thrown by default, pass to the
		    // ORB unchanged.
		    throw ex;
		} catch (Throwable ex) {
		    // Anything else is wrapped, such as a runtime exception from target or a
		    // NoClassDefFoundError from classOf, so the client sees an UnknownException carrying
		    // it.
		    throw new UnknownException(ex);
		}
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the ternaries that
	 * call this method need no try; inside _invoke that error ends up wrapped as an
	 * UnknownException.
	 */
	static Class classOf(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * These static caches start as null and are filled on first use by the ternaries in _invoke,
	 * after which all instances share them.
	 */
	static Class stringClass;

	static Class principalClass;

	static Class passwordClass;

	static Class securityAdminExceptionClass;

	static Class groupClass;

	static Class collectionClass;

	static Class publicKeyClass;

	static Class secureRandomClass;

	static Class gssCredentialClass;

	@Override
	public void deactivate() {
		try {
			// Looks up this servant's object id in its POA and deactivates that id. The three POA
			// exceptions are caught with empty handlers, so calling deactivate on a servant that
			// is not active returns without raising anything.
			_poa().deactivate_object(_poa().servant_to_id(this));
		} catch (WrongPolicy e) {
		} catch (ObjectNotActive e) {
		} catch (ServantNotActive e) {
		}
	}

	@Override
	public Remote getTarget() {
		// Returns the object last passed to setTarget, or null if setTarget has not run yet.
		return (Remote) target;
	}
	
	@Override
	public ORB orb() {
		// Delegates to Servant's _orb, which relies on the delegate installed by orb(ORB).
		return _orb();
	}
	
	/**
	 * Registers this servant with the ORB through set_delegate; this has to happen before orb(),
	 * _poa() or thisObject are used. Only a CORBA 2.3 ORB offers set_delegate, so any other ORB
	 * causes BAD_PARAM.
	 */
	public void orb(ORB orb) {
		try {
			((org.omg.CORBA_2_3.ORB) orb).set_delegate(this);
		} catch (ClassCastException e) {
			throw new BAD_PARAM("POA Servant requires an instance of org.omg.CORBA_2_3.ORB");
		}
	}

	@Override
	public void setTarget(Remote ref) {
		// Narrowing cast: a Remote that is not a MasterSecurityControllerImpl throws
		// ClassCastException here, and target keeps its previous value.
		target = (MasterSecurityControllerImpl) ref;
	}

	@Override
	public org.omg.CORBA.Object thisObject() {
		// Returns the CORBA object reference for this servant, obtained from Servant's
		// _this_object.
		return _this_object();
	}
}
