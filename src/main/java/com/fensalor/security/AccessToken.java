/*
 * Carries an authenticated user's identity between JVMs as a signed token. A package-level caller
 * creates it with a fresh Uuid, signs it with sign(PrivateKey) and ships the getEncoded() bytes;
 * the receiver rebuilds it with decode and checks it with verify(PublicKey). The signature covers
 * the id, user id, principal class and name and the client host, so changing any of them after
 * signing makes verify fail.
 */
package com.fensalor.security;

import com.fensalor.util.Pool;
import com.fensalor.util.Uuid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * Authentication token for Principal objects across JVM's.
 *
 */

public final class AccessToken implements Serializable {
    private transient Uuid uid;
    private transient String userid;
    private transient Principal principal;
    private transient String clientHost;
    /**
     * Stays empty until sign runs, so an unsigned token encodes a signature length of 0.
     */
    private transient byte[] signature = new byte[0];
    /**
     * Shared by all tokens; sign and verify put each engine back in their finally blocks.
     */
    private static Pool<Signature> signaturePool = new Pool<Signature>(10);

    private static final long serialVersionUID = 2216837158608242322L;

    private AccessToken() {
    }

    AccessToken(String userid, Principal principal, String clientHost) {
        this.uid = Uuid.create();
        this.userid = userid;
        this.principal = principal;
        this.clientHost = clientHost;
    }

    Uuid getId() {
        return this.uid;
    }

    /**
     * Returns the user name who own this access token.
     */
    public String getPrincipalName() {
	return userid;
    }

    /**
     * Returns the Principal object.
     */
    public Principal getPrincipal() {
	return principal;
    }

    /**
     * Returns the name of client host.
     */
    public String getClientHost() {
	return clientHost;
    }

    /**
     * Indicates whether some other object is equal to this one.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AccessToken)) {
            return false;
        }
        AccessToken other = (AccessToken)obj;
        if (!this.uid.equals(other.uid)) {
            return false;
        }
        if (!this.userid.equals(other.userid)) {
            return false;
        }
        if (!this.principal.equals(other.principal)) {
            return false;
        }
        if (!this.clientHost.equals(other.clientHost)) {
            return false;
        }
        // The signature bytes are compared too, so a signed and an unsigned copy of one token are
        // not equal.
        if (this.signature.length != other.signature.length) {
            return false;
        }
        for (int i = 0; i < this.signature.length; i++) {
            if (this.signature[i] != other.signature[i]) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        // Uses the id alone; tokens that are equal under equals share an id, so the hashCode
        // contract holds.
        return uid.hashCode();
    }

    /**
     * Every field is transient, so serialization runs only through this fixed layout: id, user id,
     * the principal as an object, client host, then the signature as a length-prefixed byte run.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
	uid.write(out);
        out.writeUTF(userid);
	out.writeObject(principal);
        out.writeUTF(clientHost);
        out.writeInt(signature.length);
        out.write(signature);
    }

    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
	uid = Uuid.read(in);
	userid = in.readUTF();
	principal = (Principal)in.readObject();
        clientHost = in.readUTF();
        signature = new byte[in.readInt()];
        in.readFully(signature);
    }

    byte[] getEncoded() {
	try {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    ObjectOutputStream out = new ObjectOutputStream(bos);
	    // Writes the fields straight into the object stream with no class descriptor for
	    // AccessToken, so only decode, which calls readObject the same way, can read these bytes
	    // back.
	    writeObject(out);
	    out.flush();
	    return bos.toByteArray();
	} catch (IOException ex) {
	    throw new RuntimeException(ex.toString());
	}
    }

    static AccessToken decode(byte[] data)
    throws IOException, ClassNotFoundException {
	ByteArrayInputStream bis = new ByteArrayInputStream(data);
	ObjectInputStream in = new ObjectInputStream(bis);
	AccessToken token = new AccessToken();
	token.readObject(in);
	return token;
    }

    /**
     * Any failure, including an unavailable DSA algorithm or an unusable key, surfaces as a
     * RuntimeException with a fixed message.
     */
    void sign(PrivateKey priv) {
	Signature signatureObject = null;
	try {
            signatureObject = getSignatureObject();
            signatureObject.initSign(priv);
            signatureObject.update(makeDataBytes());
            this.signature = signatureObject.sign();
	} catch (Exception e) {
	    throw new RuntimeException("Could not sign access token");
	} finally {
            if (signatureObject != null) {
                signaturePool.put(signatureObject);
            }
        }
    }

    boolean verify(PublicKey pub) {
	Signature signatureObject = null;
	try {
            signatureObject = getSignatureObject();
            signatureObject.initVerify(pub);
            signatureObject.update(makeDataBytes());
            // A signature that does not match returns false; engine exceptions, such as malformed
            // signature bytes, become a RuntimeException instead.
            return signatureObject.verify(signature);
	} catch (Exception e) {
	    throw new RuntimeException("Could not verify access token");
	} finally {
            if (signatureObject != null) {
                signaturePool.put(signatureObject);
            }
        }
    }

    private static Signature getSignatureObject() throws NoSuchAlgorithmException {
        Signature signatureObject = signaturePool.get();
        if (signatureObject == null) {
            // When the pool yields no engine, a new DSA one is created; the caller puts it into
            // the pool afterwards.
            signatureObject = Signature.getInstance("DSA");
        }
        return signatureObject;
    }

    private byte[] makeDataBytes() throws IOException {
	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(stream);
	uid.write(out);
	out.writeUTF(userid);
	// The principal contributes its class name and name rather than its serialized form, so the
	// signed bytes do not depend on how the principal serializes.
	out.writeUTF(principal.getClass().getName());
	out.writeUTF(principal.getName());
	out.writeUTF(clientHost);
        out.flush();
        return stream.toByteArray();
    }
}
