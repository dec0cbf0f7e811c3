/*
 * Client-side RMI-IIOP stub for the MasterSecurityController interface, which manages users,
 * groups, passwords, Kerberos material, tokens and keys. Each method first asks Util.isLocal
 * whether the target object lives in this ORB. When it is remote, the method builds a request,
 * writes the arguments in declared order, invokes it, and reads the typed reply. When it is local,
 * the method calls the servant directly between _servant_preinvoke and _servant_postinvoke,
 * copying mutable arguments, results and exceptions to keep pass-by-value behaviour. All methods
 * and instances share the class literals cached in the static fields through loadClass.
 */
package com.fensalor.security;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.acl.Group;
import java.util.Collection;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.ietf.jgss.GSSCredential;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Stub supplies the delegate-backed helpers used throughout (_request, _invoke, _releaseReply,
 * _orb, _servant_preinvoke, _servant_postinvoke). Implementing the interface lets callers use this
 * object wherever a MasterSecurityController is expected.
 */
public class _MasterSecurityController_Stub extends Stub implements MasterSecurityController {
    /**
     * Single repository id reported by _ids; the ORB compares it when checking or narrowing a
     * reference to this interface type.
     */
    private static final String[] _type_ids = {"RMI:com.fensalor.security.MasterSecurityController:0000000000000000"};

    // Lazily resolved class literals used for marshalling
    static Class stringClass;
    /**
     * Expected servant type handed to every _servant_preinvoke call; a colocated servant must be
     * castable to this interface or the local path cannot use it.
     */
    static Class masterSecurityControllerClass;
    /**
     * Declared type for unmarshalling the verify key reply; like the other caches it stays null
     * until its first use.
     */
    static Class publicKeyClass;
    /**
     * Shared by addUser, getPrincipal and getUser replies and by the principal argument of
     * createAccessToken.
     */
    static Class principalClass;
    /**
     * Used to unmarshal Group replies from addGroup and getGroup.
     */
    static Class groupClass;
    /**
     * Declared type for both the getGroups and getUsers replies.
     */
    static Class collectionClass;
    /**
     * One cache serves every Password argument, so addUser's single password and changePassword's
     * old and new passwords are all written against it.
     */
    static Class passwordClass;
    /**
     * Only resolved on the error path, when a reply's exception id matches the
     * SecurityAdminException id; runs with no such failure never load it.
     */
    static Class securityAdminExceptionClass;
    /**
     * Declared type for reading the getSecureRandom reply as a value.
     */
    static Class secureRandomClass;
    /**
     * Declared type for reading the getKrb5Credential reply; it lives outside the java.* packages,
     * so it must be loadable by the stub's class loader.
     */
    static Class gssCredentialClass;

    /**
     * Creates an unconnected stub; Util.isLocal and _request can only work after the ORB has
     * attached a delegate to it.
     */
    public _MasterSecurityController_Stub() {
    }

    /**
     * Returns the shared static array itself rather than a copy, so callers must treat it as
     * read-only or every stub instance would see the change.
     */
    public String[] _ids() {
        return _type_ids;
    }

    /**
     * Throws the server's SecurityAdminException as itself; any other server-side failure surfaces
     * as a RemoteException.
     */
    public Group addGroup(String groupName) throws RemoteException, SecurityAdminException {
        // Util.isLocal consults the delegate; false means the servant is in another ORB and the
        // request must be marshalled.
        if (!Util.isLocal(this)) {
            try {
                // Stays null until a reply or exception stream exists; the finally block hands it
                // to _releaseReply either way, including null when no reply was read.
                InputStream in = null;

                // Assigned only on the RemarshalException path; the normal path returns straight
                // from inside the try.
                Group result;
                try {
                    // The true flag marks a two-way request, so _invoke waits for a reply and can
                    // surface application or system exceptions.
                    OutputStream out = (OutputStream)this._request("addGroup", true);
                    // write_value with the declared class encodes the name as a String value;
                    // passing null writes a null value rather than failing here.
                    out.write_value(groupName, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    in = (InputStream)this._invoke(out);
                    // Returning here still runs the finally block, so the reply stream is released
                    // before the caller sees the Group.
                    return (Group)in.read_value(groupClass != null ? groupClass : (groupClass = loadClass("java.security.acl.Group")));
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // An application exception reply starts with the repository id of the thrown
                    // exception, which selects how the rest of the stream is read.
                    String id = in.read_string();
                    // Only this id is recognised as the declared checked exception; the exception
                    // object follows the id in the same stream.
                    if (id.equals("IDL:com/fensalor/security/SecurityAdminEx:1.0")) {
                        // Rebuilds the server's SecurityAdminException from the stream and
                        // rethrows it, so callers catch the same type as on the local path.
                        throw (SecurityAdminException)in.read_value(securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = loadClass("com.fensalor.security.SecurityAdminException")));
                    }

                    // Any other id, such as an undeclared checked exception, reaches the caller as
                    // an UnexpectedException carrying the id as its message.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // The ORB asks for the request to be sent again, so the whole method reruns
                    // from the top; that repeats the isLocal check and may take the local path
                    // this time.
                    result = this.addGroup(groupName);
                } finally {
                    // Runs on success, on remarshal and on thrown exceptions; without it the ORB
                    // would keep the reply stream held.
                    this._releaseReply(in);
                }

                // Reached only after a remarshal, returning whatever the repeated call produced.
                return result;
            } catch (SystemException ex) {
                // CORBA system exceptions raised while building, sending or reading the request
                // become RemoteException subclasses, matching the throws clause.
                throw Util.mapSystemException(ex);
            }
        } else {
            // The operation name and expected type let the ORB decide whether the colocated
            // servant can be called; a null result means it cannot.
            ServantObject servantObject = this._servant_preinvoke("addGroup", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // With no usable servant, the call starts over, letting Util.isLocal be
                // re-evaluated instead of failing.
                return this.addGroup(groupName);
            } else {
                try {
                    // groupName is passed uncopied because a String cannot change; the returned
                    // Group is copied so the caller never shares the servant's object.
                    return (Group)Util.copyObject(((MasterSecurityController)servantObject.servant).addGroup(groupName), this._orb());
                } catch (Throwable ex) {
                    // The exception is copied before being inspected, so the caller holds an
                    // object separate from the servant's, as on the remote path.
                    Throwable copied = (Throwable)Util.copyObject(ex, this._orb());
                    if (copied instanceof SecurityAdminException) {
                        // The declared checked exception passes through unchanged in type.
                        throw (SecurityAdminException)copied;
                    } else {
                        // Util.wrapException turns every other throwable into a RemoteException,
                        // because nothing else is declared in the throws clause.
                        throw Util.wrapException(copied);
                    }
                } finally {
                    // Must pair with the successful _servant_preinvoke on every exit, normal or
                    // exceptional, so the ORB can release the servant.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Returns the Principal that the server creates for the new user; arguments go over the wire
     * as name first, then password.
     */
    public Principal addUser(String userName, Password password) throws RemoteException, SecurityAdminException {
        if (!Util.isLocal(this)) {
            try {
                // The stream stays null if the request fails before any reply arrives;
                // _releaseReply then receives null.
                InputStream in = null;

                Principal result;
                try {
                    // Request named addUser; the servant side reads arguments in the order they
                    // are written below.
                    OutputStream out = (OutputStream)this._request("addUser", true);
                    // Swapping this write with the password write would make the servant read a
                    // Password where it expects a String.
                    out.write_value(userName, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    // The Password travels as a value of the cached Password class, so the server
                    // receives its own deserialised instance.
                    out.write_value(password, passwordClass != null ? passwordClass : (passwordClass = loadClass("com.fensalor.security.Password")));
                    in = (InputStream)this._invoke(out);
                    // The reply is decoded as a Principal value; its concrete class must be
                    // available to this side for unmarshalling to succeed.
                    return (Principal)in.read_value(principalClass != null ? principalClass : (principalClass = loadClass("java.security.Principal")));
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    String id = in.read_string();
                    if (id.equals("IDL:com/fensalor/security/SecurityAdminEx:1.0")) {
                        // For the remote path this is the only route by which a
                        // SecurityAdminException reaches the caller.
                        throw (SecurityAdminException)in.read_value(securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = loadClass("com.fensalor.security.SecurityAdminException")));
                    }

                    // Unknown ids cannot be mapped to a declared type, so they are reported
                    // generically.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Resends both the name and the original password object, not any earlier
                    // marshalled form.
                    result = this.addUser(userName, password);
                } finally {
                    // Released here so the reply stream is freed before the result or exception
                    // leaves the method.
                    this._releaseReply(in);
                }

                return result;
            } catch (SystemException ex) {
                // Transport and ORB-level failures arrive as SystemException and are converted
                // here.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Asks the ORB for the colocated servant under the addUser operation name.
            ServantObject servantObject = this._servant_preinvoke("addUser", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Falls back to a fresh call, which checks locality again.
                return this.addUser(userName, password);
            } else {
                try {
                    // Copies both arguments in one call so any sharing between them is kept in the
                    // copies, as it would be after marshalling.
                    Object[] copies = Util.copyObjects(new Object[]{userName, password}, this._orb());
                    // Reassigning the parameters means the servant only ever touches the copies.
                    userName = (String)copies[0];
                    // The caller's Password therefore cannot be altered by the servant, and later
                    // changes by the caller cannot reach the servant.
                    password = (Password)copies[1];
                    // The Principal result is copied as well, so caller and servant hold separate
                    // objects.
                    return (Principal)Util.copyObject(((MasterSecurityController)servantObject.servant).addUser(userName, password), this._orb());
                } catch (Throwable ex) {
                    // The copy keeps exception objects from being shared across the call boundary.
                    Throwable copied = (Throwable)Util.copyObject(ex, this._orb());
                    if (copied instanceof SecurityAdminException) {
                        // The declared exception type is preserved for the caller.
                        throw (SecurityAdminException)copied;
                    } else {
                        // Undeclared failures, including runtime exceptions from the servant, come
                        // back wrapped as a RemoteException.
                        throw Util.wrapException(copied);
                    }
                } finally {
                    // Runs after the copies and the servant call, whether they succeed or throw.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Returns the server's boolean answer; both arguments are names written as String values, user
     * first.
     */
    public boolean addUserToGroup(String userName, String groupName) throws RemoteException, SecurityAdminException {
        if (!Util.isLocal(this)) {
            try {
                // Used both for the normal reply and for an application exception stream.
                InputStream in = null;

                boolean result;
                try {
                    // Two-way request under the addUserToGroup operation name.
                    OutputStream out = (OutputStream)this._request("addUserToGroup", true);
                    // Same String class literal is used for both arguments; the first call may
                    // load it and the second reuses it.
                    out.write_value(userName, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    // Group name follows the user name; the server expects this order.
                    out.write_value(groupName, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    in = (InputStream)this._invoke(out);
                    // A primitive boolean needs no class literal and is read directly from the
                    // reply.
                    result = in.read_boolean();
                    // The return passes through the finally block, which releases the stream.
                    return result;
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // Reads the exception's repository id before deciding how to decode the rest.
                    String id = in.read_string();
                    if (id.equals("IDL:com/fensalor/security/SecurityAdminEx:1.0")) {
                        // The server's SecurityAdminException is reconstructed from the remaining
                        // stream data.
                        throw (SecurityAdminException)in.read_value(securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = loadClass("com.fensalor.security.SecurityAdminException")));
                    }

                    // Reports ids that are not the declared checked exception.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Re-issues the request with the same two names after a remarshal.
                    result = this.addUserToGroup(userName, groupName);
                } finally {
                    // Releases the reply or exception stream, or null if none was obtained.
                    this._releaseReply(in);
                }

                // Only reached on the remarshal path, returning the repeated call's answer.
                return result;
            } catch (SystemException ex) {
                // Converts ORB system exceptions into RemoteException.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Obtains the colocated servant for addUserToGroup, if one can be used.
            ServantObject servantObject = this._servant_preinvoke("addUserToGroup", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Restarts the call when no servant is available.
                return this.addUserToGroup(userName, groupName);
            } else {
                try {
                    // No copying is done here: both arguments are immutable Strings and the result
                    // is a primitive.
                    return ((MasterSecurityController)servantObject.servant).addUserToGroup(userName, groupName);
                } catch (Throwable ex) {
                    // Even without argument copies, exceptions are still copied before being
                    // rethrown.
                    Throwable copied = (Throwable)Util.copyObject(ex, this._orb());
                    if (copied instanceof SecurityAdminException) {
                        // Keeps the declared exception type.
                        throw (SecurityAdminException)copied;
                    } else {
                        // Converts any other throwable into a RemoteException.
                        throw Util.wrapException(copied);
                    }
                } finally {
                    // Always paired with the preinvoke above.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Sends three arguments and expects no result; success is signalled only by the absence of an
     * exception.
     */
    public void changePassword(String userName, Password oldPassword, Password newPassword) throws RemoteException, SecurityAdminException {
        if (!Util.isLocal(this)) {
            try {
                // On a successful call this never changes from null, because the empty reply
                // stream is not kept.
                InputStream in = null;

                try {
                    // Two-way even though nothing is returned, so application exceptions can come
                    // back.
                    OutputStream out = (OutputStream)this._request("changePassword", true);
                    // Argument order is user name, old password, new password; the servant reads
                    // them in that order.
                    out.write_value(userName, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    // Old and new passwords are both written against the single Password class
                    // cache.
                    out.write_value(oldPassword, passwordClass != null ? passwordClass : (passwordClass = loadClass("com.fensalor.security.Password")));
                    // Third and last argument; nothing else follows in the request.
                    out.write_value(newPassword, passwordClass != null ? passwordClass : (passwordClass = loadClass("com.fensalor.security.Password")));
                    // The returned stream is discarded because a void operation has no result to
                    // read.
                    this._invoke(out);
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // The exception id is the first item in the application exception stream.
                    String id = in.read_string();
                    if (id.equals("IDL:com/fensalor/security/SecurityAdminEx:1.0")) {
                        // Decodes and throws the server's SecurityAdminException.
                        throw (SecurityAdminException)in.read_value(securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = loadClass("com.fensalor.security.SecurityAdminException")));
                    }

                    // Any other application exception id is reported as unexpected.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Resends all three arguments; there is no result to carry back.
                    this.changePassword(userName, oldPassword, newPassword);
                } finally {
                    // Releases null on success, or the exception stream when one was read.
                    this._releaseReply(in);
                }

            } catch (SystemException ex) {
                // Maps CORBA system exceptions to RemoteException.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Looks up the colocated servant for changePassword.
            ServantObject servantObject = this._servant_preinvoke("changePassword", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Without a usable servant, the call restarts from the locality check.
                this.changePassword(userName, oldPassword, newPassword);
            } else {
                try {
                    // Copies the three arguments together, so if the same Password object is
                    // passed as old and new, both copies refer to one object.
                    Object[] copies = Util.copyObjects(new Object[]{userName, oldPassword, newPassword}, this._orb());
                    // Reassigning the parameters means the servant only works on the copies.
                    userName = (String)copies[0];
                    // The servant gets a separate old password object.
                    oldPassword = (Password)copies[1];
                    // The servant gets a separate new password object, so neither can be changed
                    // by the caller mid-call.
                    newPassword = (Password)copies[2];
                    ((MasterSecurityController)servantObject.servant).changePassword(userName, oldPassword, newPassword);
                } catch (Throwable ex) {
                    // Copies the failure so the servant's exception object is not shared.
                    Throwable copied = (Throwable)Util.copyObject(ex, this._orb());
                    if (copied instanceof SecurityAdminException) {
                        // The declared exception is rethrown as itself.
                        throw (SecurityAdminException)copied;
                    } else {
                        // Everything else is wrapped into a RemoteException.
                        throw Util.wrapException(copied);
                    }
                } finally {
                    // Releases the servant after the copies and the call, on every exit.
                    this._servant_postinvoke(servantObject);
                }

            }
        }
    }

    /**
     * Resolves a class literal by name for the static caches; each cache calls it only while its
     * field is still null.
     */
    static Class loadClass(String className) {
        try {
            // Class.forName resolves through the loader that defined this stub class.
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // The checked exception becomes an Error so the inline caching expressions need no try
            // block; only the message is kept, not the original exception.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Returns an untyped Object produced by the server from a realm, a principal and a name.
     */
    public Object createAccessToken(String realm, Principal principal, String name) throws RemoteException, SecurityAdminException {
        if (!Util.isLocal(this)) {
            try {
                // Declared before the try so both the reply path and the exception path can set it
                // for the finally block.
                InputStream in = null;

                // Set only when the request must be re-sent.
                Object result;
                try {
                    // Two-way request for createAccessToken.
                    OutputStream out = (OutputStream)this._request("createAccessToken", true);
                    // The realm is written first, followed by the principal and then the name.
                    out.write_value(realm, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    // write_value takes a Serializable, so a Principal whose class is not
                    // Serializable throws ClassCastException here, before _invoke, and nothing is
                    // sent.
                    out.write_value((Serializable)principal, principalClass != null ? principalClass : (principalClass = loadClass("java.security.Principal")));
                    // The name is the last argument in the request.
                    out.write_value(name, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    in = (InputStream)this._invoke(out);
                    // Util.readAny reads a value typed as any, so the caller receives whatever
                    // object type the server put in the reply.
                    return Util.readAny(in);
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // Reads the repository id of the exception thrown on the server.
                    String id = in.read_string();
                    if (id.equals("IDL:com/fensalor/security/SecurityAdminEx:1.0")) {
                        // Rebuilds the declared SecurityAdminException from the stream.
                        throw (SecurityAdminException)in.read_value(securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = loadClass("com.fensalor.security.SecurityAdminException")));
                    }

                    // Undeclared ids become UnexpectedException.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Repeats the call with the same three arguments.
                    result = this.createAccessToken(realm, principal, name);
                } finally {
                    // Releases the reply stream.
                    this._releaseReply(in);
                }

                // Returns the repeated call's token after a remarshal.
                return result;
            } catch (SystemException ex) {
                // Maps system exceptions to RemoteException.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Gets the colocated servant for createAccessToken.
            ServantObject servantObject = this._servant_preinvoke("createAccessToken", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Starts over when no servant can be used.
                return this.createAccessToken(realm, principal, name);
            } else {
                try {
                    // The Strings are copied along with the Principal because all three travel in
                    // one array.
                    Object[] copies = Util.copyObjects(new Object[]{realm, principal, name}, this._orb());
                    // The copied realm replaces the parameter.
                    realm = (String)copies[0];
                    // The servant receives a copy of the principal, never the caller's instance.
                    principal = (Principal)copies[1];
                    // The copied name replaces the parameter.
                    name = (String)copies[2];
                    // The token is copied too, so the caller's object is independent of the
                    // servant's.
                    return Util.copyObject(((MasterSecurityController)servantObject.servant).createAccessToken(realm, principal, name), this._orb());
                } catch (Throwable ex) {
                    // Copies any thrown exception before examining it.
                    Throwable copied = (Throwable)Util.copyObject(ex, this._orb());
                    if (copied instanceof SecurityAdminException) {
                        // The declared exception passes through.
                        throw (SecurityAdminException)copied;
                    } else {
                        // Others are wrapped as RemoteException.
                        throw Util.wrapException(copied);
                    }
                } finally {
                    // Always releases the servant.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Deletes by name; no result is returned, so a normal return is the only success signal.
     */
    public void deleteGroup(String groupName) throws RemoteException, SecurityAdminException {
        if (!Util.isLocal(this)) {
            try {
                // Remains null unless an application exception stream is read.
                InputStream in = null;

                try {
                    // Two-way request for deleteGroup, so failures on the server are reported
                    // back.
                    OutputStream out = (OutputStream)this._request("deleteGroup", true);
                    // The group name is the only argument.
                    out.write_value(groupName, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    // The reply carries nothing, so its stream is not kept.
                    this._invoke(out);
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // Exception id selects how the stream is decoded.
                    String id = in.read_string();
                    if (id.equals("IDL:com/fensalor/security/SecurityAdminEx:1.0")) {
                        // Throws the server's SecurityAdminException.
                        throw (SecurityAdminException)in.read_value(securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = loadClass("com.fensalor.security.SecurityAdminException")));
                    }

                    // Reports any other application exception as unexpected.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Re-sends the same name after a remarshal.
                    this.deleteGroup(groupName);
                } finally {
                    // Releases null on success.
                    this._releaseReply(in);
                }

            } catch (SystemException ex) {
                // System exceptions become RemoteException.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Finds the colocated servant for deleteGroup.
            ServantObject servantObject = this._servant_preinvoke("deleteGroup", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Restarts without a usable servant.
                this.deleteGroup(groupName);
            } else {
                try {
                    ((MasterSecurityController)servantObject.servant).deleteGroup(groupName);
                } catch (Throwable ex) {
                    // The immutable String argument needed no copy, but a thrown exception is
                    // still copied.
                    Throwable copied = (Throwable)Util.copyObject(ex, this._orb());
                    if (copied instanceof SecurityAdminException) {
                        // The declared exception type is preserved.
                        throw (SecurityAdminException)copied;
                    } else {
                        // Any other throwable is wrapped.
                        throw Util.wrapException(copied);
                    }
                } finally {
                    // Pairs with the preinvoke.
                    this._servant_postinvoke(servantObject);
                }

            }
        }
    }

    /**
     * Deletes a user by name and returns nothing; it mirrors deleteGroup with a different
     * operation name.
     */
    public void deleteUser(String userName) throws RemoteException, SecurityAdminException {
        if (!Util.isLocal(this)) {
            try {
                // Left null when the call succeeds.
                InputStream in = null;

                try {
                    // Two-way request under the deleteUser operation name.
                    OutputStream out = (OutputStream)this._request("deleteUser", true);
                    // The user name is the single argument.
                    out.write_value(userName, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    // The empty reply stream is ignored.
                    this._invoke(out);
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // Reads the exception id from the application exception stream.
                    String id = in.read_string();
                    if (id.equals("IDL:com/fensalor/security/SecurityAdminEx:1.0")) {
                        // Decodes the declared exception.
                        throw (SecurityAdminException)in.read_value(securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = loadClass("com.fensalor.security.SecurityAdminException")));
                    }

                    // Any id other than the declared one is reported as unexpected.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Repeats the deletion request after a remarshal.
                    this.deleteUser(userName);
                } finally {
                    // Frees whatever reply stream was obtained.
                    this._releaseReply(in);
                }

            } catch (SystemException ex) {
                // Maps ORB failures to RemoteException.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Looks up the colocated servant for deleteUser.
            ServantObject servantObject = this._servant_preinvoke("deleteUser", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Tries again from the locality check.
                this.deleteUser(userName);
            } else {
                try {
                    ((MasterSecurityController)servantObject.servant).deleteUser(userName);
                } catch (Throwable ex) {
                    // Copies the servant's exception.
                    Throwable copied = (Throwable)Util.copyObject(ex, this._orb());
                    if (copied instanceof SecurityAdminException) {
                        // Passes the declared exception through.
                        throw (SecurityAdminException)copied;
                    } else {
                        // Wraps everything else.
                        throw Util.wrapException(copied);
                    }
                } finally {
                    // Releases the servant.
                    this._servant_postinvoke(servantObject);
                }

            }
        }
    }

    /**
     * A getter with no checked exception besides RemoteException, so it is sent under the property
     * name _get_authenticatorHost rather than its Java method name.
     */
    public String getAuthenticatorHost() throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                // Reply stream, or null if the request fails early.
                InputStream in = null;

                // Used only on the remarshal path.
                String result;
                try {
                    in = (InputStream)this._invoke(this._request("_get_authenticatorHost", true));
                    // The host comes back as a String value and may be null if the server returned
                    // null.
                    result = (String)in.read_value(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    // Returns through the finally block.
                    return result;
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // This method declares no checked application exception, so no id is compared.
                    String id = in.read_string();
                    // Every application exception id therefore ends up here.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Repeats the property read after a remarshal.
                    result = this.getAuthenticatorHost();
                } finally {
                    // Releases the reply.
                    this._releaseReply(in);
                }

                // Returns the repeated call's host.
                return result;
            } catch (SystemException ex) {
                // Converts system exceptions to RemoteException.
                throw Util.mapSystemException(ex);
            }
        } else {
            // The local lookup uses the same _get_ property name as the remote request.
            ServantObject servantObject = this._servant_preinvoke("_get_authenticatorHost", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Starts over without a usable servant.
                return this.getAuthenticatorHost();
            } else {
                try {
                    // A String result needs no copy.
                    return ((MasterSecurityController)servantObject.servant).getAuthenticatorHost();
                } catch (Throwable ex) {
                    // With no declared checked exception, every copied servant throwable is
                    // wrapped.
                    throw Util.wrapException((Throwable)Util.copyObject(ex, this._orb()));
                } finally {
                    // Releases the servant.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Property read sent as _get_authenticatorPort; the reply is a single primitive.
     */
    public int getAuthenticatorPort() throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                // The base portable stream type is enough here, since only primitive and string
                // reads are needed.
                org.omg.CORBA.portable.InputStream in = null;

                // Assigned only on remarshal.
                int result;
                try {
                    in = this._invoke(this._request("_get_authenticatorPort", true));
                    // read_long reads a 32-bit CORBA long, which fits a Java int exactly.
                    result = in.read_long();
                    // Returns through the finally block.
                    return result;
                } catch (ApplicationException ex) {
                    in = ex.getInputStream();
                    // Reads the exception's id.
                    String id = in.read_string();
                    // No application exception is declared, so every id is unexpected.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Repeats the read after a remarshal.
                    result = this.getAuthenticatorPort();
                } finally {
                    // Releases the reply stream.
                    this._releaseReply(in);
                }

                // Returns the repeated call's port.
                return result;
            } catch (SystemException ex) {
                // Maps system exceptions.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Looks up the colocated servant under the property name.
            ServantObject servantObject = this._servant_preinvoke("_get_authenticatorPort", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Restarts when no servant is available.
                return this.getAuthenticatorPort();
            } else {
                try {
                    // A primitive int result is returned without copying.
                    return ((MasterSecurityController)servantObject.servant).getAuthenticatorPort();
                } catch (Throwable ex) {
                    // Every servant failure is copied and wrapped as RemoteException.
                    throw Util.wrapException((Throwable)Util.copyObject(ex, this._orb()));
                } finally {
                    // Releases the servant.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Takes a parameter, so it is sent as a plain operation rather than as a property read.
     */
    public Group getGroup(String groupName) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                // Null until a reply exists.
                InputStream in = null;

                // Set only when the request is re-sent.
                Group result;
                try {
                    // Request for getGroup.
                    OutputStream out = (OutputStream)this._request("getGroup", true);
                    // The group name is the only argument.
                    out.write_value(groupName, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    in = (InputStream)this._invoke(out);
                    // The Group comes back as a value object, separate from the server's own
                    // instance.
                    result = (Group)in.read_value(groupClass != null ? groupClass : (groupClass = loadClass("java.security.acl.Group")));
                    // Returns through the finally block.
                    return result;
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // Reads the exception id.
                    String id = in.read_string();
                    // No checked application exception is declared here.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Re-sends the lookup.
                    result = this.getGroup(groupName);
                } finally {
                    // Releases the reply.
                    this._releaseReply(in);
                }

                // Returns the repeated lookup's Group.
                return result;
            } catch (SystemException ex) {
                // Maps system exceptions.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Gets the colocated servant for getGroup.
            ServantObject servantObject = this._servant_preinvoke("getGroup", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Starts over without a servant.
                return this.getGroup(groupName);
            } else {
                try {
                    // Copies the returned Group so the caller can change it without affecting the
                    // servant.
                    return (Group)Util.copyObject(((MasterSecurityController)servantObject.servant).getGroup(groupName), this._orb());
                } catch (Throwable ex) {
                    // Wraps every copied failure.
                    throw Util.wrapException((Throwable)Util.copyObject(ex, this._orb()));
                } finally {
                    // Releases the servant.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Property read sent as _get_groups, returning the whole collection at once.
     */
    public Collection getGroups() throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                // Null until a reply arrives.
                InputStream in = null;

                // Used on the remarshal path only.
                Collection result;
                try {
                    in = (InputStream)this._invoke(this._request("_get_groups", true));
                    // The collection and its elements are unmarshalled as values, so their classes
                    // must be resolvable on this side.
                    result = (Collection)in.read_value(collectionClass != null ? collectionClass : (collectionClass = loadClass("java.util.Collection")));
                    // Returns through the finally block.
                    return result;
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // Reads the exception id.
                    String id = in.read_string();
                    // Every id is unexpected for this method.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Repeats the property read.
                    result = this.getGroups();
                } finally {
                    // Releases the reply.
                    this._releaseReply(in);
                }

                // Returns the repeated call's collection.
                return result;
            } catch (SystemException ex) {
                // Maps system exceptions.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Local lookup under the property name.
            ServantObject servantObject = this._servant_preinvoke("_get_groups", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Starts over without a servant.
                return this.getGroups();
            } else {
                try {
                    // The collection is copied, so adding or removing entries in the caller's copy
                    // leaves the servant's untouched.
                    return (Collection)Util.copyObject(((MasterSecurityController)servantObject.servant).getGroups(), this._orb());
                } catch (Throwable ex) {
                    // Copies and wraps any failure.
                    throw Util.wrapException((Throwable)Util.copyObject(ex, this._orb()));
                } finally {
                    // Releases the servant.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Declares SecurityAdminException, so it keeps its own operation name instead of a _get_
     * property name.
     */
    public GSSCredential getKrb5Credential() throws RemoteException, SecurityAdminException {
        if (!Util.isLocal(this)) {
            try {
                // Null until a reply exists.
                InputStream in = null;

                // Set only on remarshal.
                GSSCredential result;
                try {
                    in = (InputStream)this._invoke(this._request("getKrb5Credential", true));
                    // The credential is unmarshalled as a value of the cached GSSCredential type.
                    result = (GSSCredential)in.read_value(gssCredentialClass != null ? gssCredentialClass : (gssCredentialClass = loadClass("org.ietf.jgss.GSSCredential")));
                    // Returns through the finally block.
                    return result;
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // Reads the exception id.
                    String id = in.read_string();
                    if (id.equals("IDL:com/fensalor/security/SecurityAdminEx:1.0")) {
                        // Decodes the server's SecurityAdminException.
                        throw (SecurityAdminException)in.read_value(securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = loadClass("com.fensalor.security.SecurityAdminException")));
                    }

                    // Any other id is unexpected.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Repeats the request.
                    result = this.getKrb5Credential();
                } finally {
                    // Releases the reply.
                    this._releaseReply(in);
                }

                // Returns the repeated call's credential.
                return result;
            } catch (SystemException ex) {
                // Maps system exceptions.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Gets the colocated servant.
            ServantObject servantObject = this._servant_preinvoke("getKrb5Credential", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Starts over without a servant.
                return this.getKrb5Credential();
            } else {
                try {
                    // The credential is copied before being returned to the caller.
                    return (GSSCredential)Util.copyObject(((MasterSecurityController)servantObject.servant).getKrb5Credential(), this._orb());
                } catch (Throwable ex) {
                    // Copies the failure.
                    Throwable copied = (Throwable)Util.copyObject(ex, this._orb());
                    if (copied instanceof SecurityAdminException) {
                        // Passes the declared exception through.
                        throw (SecurityAdminException)copied;
                    } else {
                        // Wraps all others.
                        throw Util.wrapException(copied);
                    }
                } finally {
                    // Releases the servant.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Like getKrb5Credential, the checked exception keeps this getter a plain operation.
     */
    public String getKrb5Principal() throws RemoteException, SecurityAdminException {
        if (!Util.isLocal(this)) {
            try {
                // Null until a reply exists.
                InputStream in = null;

                // Remarshal-only result.
                String result;
                try {
                    in = (InputStream)this._invoke(this._request("getKrb5Principal", true));
                    // Reads the principal name as a String value.
                    result = (String)in.read_value(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    // Returns through the finally block.
                    return result;
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // Reads the exception id.
                    String id = in.read_string();
                    if (id.equals("IDL:com/fensalor/security/SecurityAdminEx:1.0")) {
                        // Rebuilds the declared exception.
                        throw (SecurityAdminException)in.read_value(securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = loadClass("com.fensalor.security.SecurityAdminException")));
                    }

                    // Reports other ids.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Re-sends the request.
                    result = this.getKrb5Principal();
                } finally {
                    // Releases the reply.
                    this._releaseReply(in);
                }

                // Returns the repeated call's name.
                return result;
            } catch (SystemException ex) {
                // Maps system exceptions.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Gets the colocated servant.
            ServantObject servantObject = this._servant_preinvoke("getKrb5Principal", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Starts over without a servant.
                return this.getKrb5Principal();
            } else {
                try {
                    // The String result is returned uncopied.
                    return ((MasterSecurityController)servantObject.servant).getKrb5Principal();
                } catch (Throwable ex) {
                    // Copies the failure.
                    Throwable copied = (Throwable)Util.copyObject(ex, this._orb());
                    if (copied instanceof SecurityAdminException) {
                        // Keeps the declared type.
                        throw (SecurityAdminException)copied;
                    } else {
                        // Wraps all others.
                        throw Util.wrapException(copied);
                    }
                } finally {
                    // Releases the servant.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Looks up a Principal by name; no checked application exception is declared.
     */
    public Principal getPrincipal(String name) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                // Null until a reply exists.
                InputStream in = null;

                // Remarshal-only result.
                Principal result;
                try {
                    // Request for getPrincipal.
                    OutputStream out = (OutputStream)this._request("getPrincipal", true);
                    // The name is the single argument.
                    out.write_value(name, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    in = (InputStream)this._invoke(out);
                    // Decodes the reply as a Principal value.
                    result = (Principal)in.read_value(principalClass != null ? principalClass : (principalClass = loadClass("java.security.Principal")));
                    // Returns through the finally block.
                    return result;
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // Reads the exception id.
                    String id = in.read_string();
                    // Any id is unexpected here.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Repeats the lookup.
                    result = this.getPrincipal(name);
                } finally {
                    // Releases the reply.
                    this._releaseReply(in);
                }

                // Returns the repeated lookup's result.
                return result;
            } catch (SystemException ex) {
                // Maps system exceptions.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Gets the colocated servant.
            ServantObject servantObject = this._servant_preinvoke("getPrincipal", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Starts over without a servant.
                return this.getPrincipal(name);
            } else {
                try {
                    // Copies the Principal so the caller holds its own instance.
                    return (Principal)Util.copyObject(((MasterSecurityController)servantObject.servant).getPrincipal(name), this._orb());
                } catch (Throwable ex) {
                    // Wraps every copied failure.
                    throw Util.wrapException((Throwable)Util.copyObject(ex, this._orb()));
                } finally {
                    // Releases the servant.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Returns a SecureRandom by value, so the caller receives a separate object rather than a
     * reference to the server's generator.
     */
    public SecureRandom getSecureRandom() throws RemoteException, SecurityAdminException {
        if (!Util.isLocal(this)) {
            try {
                // Null until a reply exists.
                InputStream in = null;

                // Remarshal-only result.
                SecureRandom result;
                try {
                    in = (InputStream)this._invoke(this._request("getSecureRandom", true));
                    // Deserialised from the reply; values drawn from it afterwards do not touch
                    // the server's instance.
                    result = (SecureRandom)in.read_value(secureRandomClass != null ? secureRandomClass : (secureRandomClass = loadClass("java.security.SecureRandom")));
                    // Returns through the finally block.
                    return result;
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // Reads the exception id.
                    String id = in.read_string();
                    if (id.equals("IDL:com/fensalor/security/SecurityAdminEx:1.0")) {
                        // Decodes the declared exception.
                        throw (SecurityAdminException)in.read_value(securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = loadClass("com.fensalor.security.SecurityAdminException")));
                    }

                    // Reports other ids.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Re-sends the request.
                    result = this.getSecureRandom();
                } finally {
                    // Releases the reply.
                    this._releaseReply(in);
                }

                // Returns the repeated call's generator.
                return result;
            } catch (SystemException ex) {
                // Maps system exceptions.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Gets the colocated servant.
            ServantObject servantObject = this._servant_preinvoke("getSecureRandom", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Starts over without a servant.
                return this.getSecureRandom();
            } else {
                try {
                    // Even locally, the generator is copied, so the caller never shares the
                    // servant's object.
                    return (SecureRandom)Util.copyObject(((MasterSecurityController)servantObject.servant).getSecureRandom(), this._orb());
                } catch (Throwable ex) {
                    // Copies the failure.
                    Throwable copied = (Throwable)Util.copyObject(ex, this._orb());
                    if (copied instanceof SecurityAdminException) {
                        // Keeps the declared type.
                        throw (SecurityAdminException)copied;
                    } else {
                        // Wraps all others.
                        throw Util.wrapException(copied);
                    }
                } finally {
                    // Releases the servant.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Looks up a user by name as a Principal; no checked application exception is declared.
     */
    public Principal getUser(String userName) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                // Null until a reply exists.
                InputStream in = null;

                // Remarshal-only result.
                Principal result;
                try {
                    // Request for getUser.
                    OutputStream out = (OutputStream)this._request("getUser", true);
                    // The user name is the single argument.
                    out.write_value(userName, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    in = (InputStream)this._invoke(out);
                    // Decodes the reply as a Principal value.
                    result = (Principal)in.read_value(principalClass != null ? principalClass : (principalClass = loadClass("java.security.Principal")));
                    // Returns through the finally block.
                    return result;
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // Reads the exception id.
                    String id = in.read_string();
                    // Every id is unexpected.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Repeats the lookup.
                    result = this.getUser(userName);
                } finally {
                    // Releases the reply.
                    this._releaseReply(in);
                }

                // Returns the repeated lookup's result.
                return result;
            } catch (SystemException ex) {
                // Maps system exceptions.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Gets the colocated servant.
            ServantObject servantObject = this._servant_preinvoke("getUser", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Starts over without a servant.
                return this.getUser(userName);
            } else {
                try {
                    // Copies the returned Principal.
                    return (Principal)Util.copyObject(((MasterSecurityController)servantObject.servant).getUser(userName), this._orb());
                } catch (Throwable ex) {
                    // Wraps every copied failure.
                    throw Util.wrapException((Throwable)Util.copyObject(ex, this._orb()));
                } finally {
                    // Releases the servant.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Property read sent as _get_users.
     */
    public Collection getUsers() throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                // Null until a reply exists.
                InputStream in = null;

                // Remarshal-only result.
                Collection result;
                try {
                    in = (InputStream)this._invoke(this._request("_get_users", true));
                    // Decoded with the same Collection class cache that getGroups uses.
                    result = (Collection)in.read_value(collectionClass != null ? collectionClass : (collectionClass = loadClass("java.util.Collection")));
                    // Returns through the finally block.
                    return result;
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // Reads the exception id.
                    String id = in.read_string();
                    // Every id is unexpected.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Repeats the property read.
                    result = this.getUsers();
                } finally {
                    // Releases the reply.
                    this._releaseReply(in);
                }

                // Returns the repeated call's collection.
                return result;
            } catch (SystemException ex) {
                // Maps system exceptions.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Local lookup under the property name.
            ServantObject servantObject = this._servant_preinvoke("_get_users", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Starts over without a servant.
                return this.getUsers();
            } else {
                try {
                    // Copies the collection so the caller's changes stay local.
                    return (Collection)Util.copyObject(((MasterSecurityController)servantObject.servant).getUsers(), this._orb());
                } catch (Throwable ex) {
                    // Wraps every copied failure.
                    throw Util.wrapException((Throwable)Util.copyObject(ex, this._orb()));
                } finally {
                    // Releases the servant.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Property read sent as _get_verifyKey, returning a PublicKey value.
     */
    public PublicKey getVerifyKey() throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                // Null until a reply exists.
                InputStream in = null;

                // Remarshal-only result.
                PublicKey result;
                try {
                    in = (InputStream)this._invoke(this._request("_get_verifyKey", true));
                    // Unmarshalled against the cached PublicKey type.
                    result = (PublicKey)in.read_value(publicKeyClass != null ? publicKeyClass : (publicKeyClass = loadClass("java.security.PublicKey")));
                    // Returns through the finally block.
                    return result;
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // Reads the exception id.
                    String id = in.read_string();
                    // Every id is unexpected.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Repeats the property read.
                    result = this.getVerifyKey();
                } finally {
                    // Releases the reply.
                    this._releaseReply(in);
                }

                // Returns the repeated call's key.
                return result;
            } catch (SystemException ex) {
                // Maps system exceptions.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Local lookup under the property name.
            ServantObject servantObject = this._servant_preinvoke("_get_verifyKey", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Starts over without a servant.
                return this.getVerifyKey();
            } else {
                try {
                    // Copies the key object before returning it.
                    return (PublicKey)Util.copyObject(((MasterSecurityController)servantObject.servant).getVerifyKey(), this._orb());
                } catch (Throwable ex) {
                    // Wraps every copied failure.
                    throw Util.wrapException((Throwable)Util.copyObject(ex, this._orb()));
                } finally {
                    // Releases the servant.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Sends a user name and returns an untyped Object read as an any; no checked application
     * exception is declared.
     */
    public Object impersonate(String userName) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                // Declared with the base portable type, but each assignment below casts to the 2_3
                // stream.
                org.omg.CORBA.portable.InputStream in = null;

                // Remarshal-only result.
                Object result;
                try {
                    // Request for impersonate.
                    OutputStream out = (OutputStream)this._request("impersonate", true);
                    // The user name is the single argument.
                    out.write_value(userName, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    in = (InputStream)this._invoke(out);
                    // Util.readAny decodes whatever typed value the server wrote for the Object
                    // result.
                    return Util.readAny(in);
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // Reads the exception id.
                    String id = in.read_string();
                    // Every id is unexpected.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Re-sends the request.
                    result = this.impersonate(userName);
                } finally {
                    // Releases the reply.
                    this._releaseReply(in);
                }

                // Returns the repeated call's object.
                return result;
            } catch (SystemException ex) {
                // Maps system exceptions.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Gets the colocated servant.
            ServantObject servantObject = this._servant_preinvoke("impersonate", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Starts over without a servant.
                return this.impersonate(userName);
            } else {
                try {
                    // Copies the returned object, whatever its type.
                    return Util.copyObject(((MasterSecurityController)servantObject.servant).impersonate(userName), this._orb());
                } catch (Throwable ex) {
                    // Wraps every copied failure.
                    throw Util.wrapException((Throwable)Util.copyObject(ex, this._orb()));
                } finally {
                    // Releases the servant.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Returns the server's boolean disabled state for the named user.
     */
    public boolean isUserDisabled(String userName) throws RemoteException, SecurityAdminException {
        if (!Util.isLocal(this)) {
            try {
                // Null until a reply exists.
                InputStream in = null;

                // Remarshal-only result.
                boolean result;
                try {
                    // Request for isUserDisabled.
                    OutputStream out = (OutputStream)this._request("isUserDisabled", true);
                    // The user name is the single argument.
                    out.write_value(userName, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    in = (InputStream)this._invoke(out);
                    // Reads the primitive answer directly; the finally block still runs after this
                    // return.
                    return in.read_boolean();
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // Reads the exception id.
                    String id = in.read_string();
                    if (id.equals("IDL:com/fensalor/security/SecurityAdminEx:1.0")) {
                        // Decodes the declared exception.
                        throw (SecurityAdminException)in.read_value(securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = loadClass("com.fensalor.security.SecurityAdminException")));
                    }

                    // Reports other ids.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Re-sends the query.
                    result = this.isUserDisabled(userName);
                } finally {
                    // Releases the reply.
                    this._releaseReply(in);
                }

                // Returns the repeated query's answer.
                return result;
            } catch (SystemException ex) {
                // Maps system exceptions.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Gets the colocated servant.
            ServantObject servantObject = this._servant_preinvoke("isUserDisabled", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Starts over without a servant.
                return this.isUserDisabled(userName);
            } else {
                try {
                    // Immutable argument and primitive result, so nothing is copied.
                    return ((MasterSecurityController)servantObject.servant).isUserDisabled(userName);
                } catch (Throwable ex) {
                    // Copies the failure.
                    Throwable copied = (Throwable)Util.copyObject(ex, this._orb());
                    if (copied instanceof SecurityAdminException) {
                        // Keeps the declared type.
                        throw (SecurityAdminException)copied;
                    } else {
                        // Wraps all others.
                        throw Util.wrapException(copied);
                    }
                } finally {
                    // Releases the servant.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Mirror of addUserToGroup under the removeUserFromGroup name, with the same argument order
     * and a boolean reply.
     */
    public boolean removeUserFromGroup(String userName, String groupName) throws RemoteException, SecurityAdminException {
        if (!Util.isLocal(this)) {
            try {
                // Null until a reply exists.
                InputStream in = null;

                // Remarshal-only result.
                boolean result;
                try {
                    // Two-way request for removeUserFromGroup.
                    OutputStream out = (OutputStream)this._request("removeUserFromGroup", true);
                    // User name first.
                    out.write_value(userName, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    // Group name second.
                    out.write_value(groupName, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    in = (InputStream)this._invoke(out);
                    // Reads the boolean reply directly.
                    return in.read_boolean();
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // Reads the exception id.
                    String id = in.read_string();
                    if (id.equals("IDL:com/fensalor/security/SecurityAdminEx:1.0")) {
                        // Decodes the declared exception.
                        throw (SecurityAdminException)in.read_value(securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = loadClass("com.fensalor.security.SecurityAdminException")));
                    }

                    // Reports other ids.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Re-sends both names.
                    result = this.removeUserFromGroup(userName, groupName);
                } finally {
                    // Releases the reply.
                    this._releaseReply(in);
                }

                // Returns the repeated call's answer.
                return result;
            } catch (SystemException ex) {
                // Maps system exceptions.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Gets the colocated servant.
            ServantObject servantObject = this._servant_preinvoke("removeUserFromGroup", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Starts over without a servant.
                return this.removeUserFromGroup(userName, groupName);
            } else {
                try {
                    // No copies are needed for two Strings and a boolean result.
                    return ((MasterSecurityController)servantObject.servant).removeUserFromGroup(userName, groupName);
                } catch (Throwable ex) {
                    // Copies the failure.
                    Throwable copied = (Throwable)Util.copyObject(ex, this._orb());
                    if (copied instanceof SecurityAdminException) {
                        // Keeps the declared type.
                        throw (SecurityAdminException)copied;
                    } else {
                        // Wraps all others.
                        throw Util.wrapException(copied);
                    }
                } finally {
                    // Releases the servant.
                    this._servant_postinvoke(servantObject);
                }
            }
        }
    }

    /**
     * Sets the disabled flag for a user; it returns nothing, so a normal return means the server
     * accepted the change.
     */
    public void setUserDisabled(String userName, boolean disabled) throws RemoteException, SecurityAdminException {
        if (!Util.isLocal(this)) {
            try {
                // Remains null on success.
                InputStream in = null;

                try {
                    // Two-way request for setUserDisabled.
                    OutputStream out = (OutputStream)this._request("setUserDisabled", true);
                    // The name is written first as a String value.
                    out.write_value(userName, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
                    // The flag follows as a raw CORBA boolean, which needs no class literal.
                    out.write_boolean(disabled);
                    // The empty reply stream is ignored.
                    this._invoke(out);
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // Reads the exception id.
                    String id = in.read_string();
                    if (id.equals("IDL:com/fensalor/security/SecurityAdminEx:1.0")) {
                        // Decodes the declared exception.
                        throw (SecurityAdminException)in.read_value(securityAdminExceptionClass != null ? securityAdminExceptionClass : (securityAdminExceptionClass = loadClass("com.fensalor.security.SecurityAdminException")));
                    }

                    // Reports other ids.
                    throw new UnexpectedException(id);
                } catch (RemarshalException ex) {
                    // Re-sends both the name and the flag.
                    this.setUserDisabled(userName, disabled);
                } finally {
                    // Releases null on success.
                    this._releaseReply(in);
                }

            } catch (SystemException ex) {
                // Maps system exceptions.
                throw Util.mapSystemException(ex);
            }
        } else {
            // Gets the colocated servant.
            ServantObject servantObject = this._servant_preinvoke("setUserDisabled", masterSecurityControllerClass != null ? masterSecurityControllerClass : (masterSecurityControllerClass = loadClass("com.fensalor.security.MasterSecurityController")));
            if (servantObject == null) {
                // Starts over without a servant.
                this.setUserDisabled(userName, disabled);
            } else {
                try {
                    ((MasterSecurityController)servantObject.servant).setUserDisabled(userName, disabled);
                } catch (Throwable ex) {
                    // Arguments are a String and a primitive, so only a thrown exception needs
                    // copying.
                    Throwable copied = (Throwable)Util.copyObject(ex, this._orb());
                    if (copied instanceof SecurityAdminException) {
                        // Keeps the declared type.
                        throw (SecurityAdminException)copied;
                    } else {
                        // Wraps all others.
                        throw Util.wrapException(copied);
                    }
                } finally {
                    // Releases the servant.
                    this._servant_postinvoke(servantObject);
                }

            }
        }
    }
}
