/*
 * Parses one authentication-mechanism element in the constructor and keeps its two values as
 * read-only strings.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

/**
 * An authentication-mechanism of a resource adapter: its type (e.g. BasicPassword) and the
 * credential interface it uses.
 */
public class AuthMechanism {
    private final String type;
    private final String credentialInterface;

    /**
     * The order is fixed: the optional description is skipped first, then the type and
     * credential-interface leaves are taken in that order, then the closing tag.
     */
    public AuthMechanism(XmlReader in) throws IOException, ScanException {
        in.takeStart("authentication-mechanism");
        Descriptor.skipDescription(in);
        type = in.takeLeaf("authentication-mechanism-type");
        credentialInterface = in.takeLeaf("credential-interface");
        in.takeEnd("authentication-mechanism");
    }

    public String getAuthMechanismType() {
        return type;
    }

    public String getCredentialInterface() {
        return credentialInterface;
    }
}
