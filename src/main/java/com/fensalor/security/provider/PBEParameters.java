/*
 * Holds a PBE salt and iteration count, filled either from a PBEParameterSpec or from the DER form
 * shown above. The values are given back as a spec, as DER bytes or as text.
 */
package com.fensalor.security.provider;

import com.fensalor.security.util.BigInt;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/**
 * Parameters used with PBE algorithms:
 * <pre>
 * PBEParameter ::= SEQUENCE {
 *     salt		OCTET STRING,
 *     iterationCount	INTEGER }
 * </pre>
 */
public class PBEParameters extends AlgorithmParametersSpi {
    private byte[] salt;
    private int iterationCount;

    protected void engineInit(AlgorithmParameterSpec params)
    throws InvalidParameterSpecException {
	if (!(params instanceof PBEParameterSpec)) {
	    throw new InvalidParameterSpecException("not a PBE parameter spec");
	}
	salt = ((PBEParameterSpec)params).getSalt();
	iterationCount = ((PBEParameterSpec)params).getIterationCount();
    }

    protected void engineInit(byte[] params)
    throws IOException {
	// Expects a SEQUENCE holding an OCTET STRING salt and then an INTEGER count. Any bytes left
	// after those two are rejected.
	DerValue encodedParams = new DerValue(params);

	// 0x30 is the DER SEQUENCE tag
	if (encodedParams.tag != 0x30) {
	    throw new IOException("PBE params parsing error");
	}
	encodedParams.data.reset();
	salt = encodedParams.data.getOctetString();
	iterationCount = encodedParams.data.getInteger().toInt();

	if (encodedParams.data.available() != 0) {
	    throw new IOException(
		"encoded params have " + encodedParams.data.available() +
		" extra bytes");
	}
    }

    /**
     * decodingMethod is ignored here, as encodingMethod is in engineGetEncoded(String).
     */
    protected void engineInit(byte[] params, String decodingMethod)
            throws IOException {
        engineInit(params);
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
    throws InvalidParameterSpecException {
	// Accepts PBEParameterSpec or any subclass of it, but always returns a plain PBEParameterSpec
	// built from the stored values.
	if (PBEParameterSpec.class.isAssignableFrom(paramSpec)) {
	    return new PBEParameterSpec(salt, iterationCount);
	}
	throw new InvalidParameterSpecException(
	    "Inappripriate parameter specification");
    }

    protected byte[] engineGetEncoded()
    throws IOException {
	// Salt and count are encoded into out, and those bytes are then wrapped under the SEQUENCE tag
	// 0x30, mirroring engineInit(byte[]).
	DerOutputStream out = new DerOutputStream();

	try {
	    out.putOctetString(salt);
	    out.putInteger(new BigInt(iterationCount));
	    return new DerValue(
		(byte) 0x30, out.toByteArray()).toByteArray();
	} finally {
	    // A failure while closing is swallowed, so it cannot replace the returned encoding or an
	    // exception already in flight.
	    try {
		out.close();
	    } catch (Exception ignore) {
		// intentionally left empty
	    }
	}
    }

    protected byte[] engineGetEncoded(String encodingMethod)
            throws IOException {
        return engineGetEncoded();
    }

    protected String engineToString() {
	// Each salt byte becomes two lowercase hex digits and a space, with values below 0x10 padded,
	// so 0x0A gives "0a ". The count follows on its own line.
	String retval = "\n\tsalt: ";
	for (int i = 0; i < salt.length; i++) {
	    if ((salt[i] & 0xFF) < 0x10) {
		retval = retval + "0";
	    }
	    retval = retval + Integer.toHexString(salt[i]&0xFF);
	    retval = retval + " ";
	}
	retval = retval + "\n\titerationCount: " + iterationCount;
	return retval;
    }
}
