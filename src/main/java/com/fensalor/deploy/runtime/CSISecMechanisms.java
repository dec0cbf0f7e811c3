/*
 * Reads and writes an ior-security-config element, turning each NONE, SUPPORTED or REQUIRED option
 * into bits of a supports mask and a requires mask. No setters exist, so the masks change only in
 * readConfig. There a REQUIRED option sets its bit in both masks, which keeps requires a subset of
 * supports. readConfig ORs into the existing masks without clearing them, so a second call adds
 * its bits to the first. writeConfig maps each bit back through option, which prefers REQUIRED
 * over SUPPORTED.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;

/**
 * The CSIv2 security mechanisms a bean advertises in its IORs (ior-security-config of the bean
 * configuration). Transport and authorization values are CSIIOP association option bits:
 * Integrity 2, Confidentiality 4, EstablishTrustInTarget 32, EstablishTrustInClient 64,
 * IdentityAssertion 1024.
 */
public class CSISecMechanisms {
    /**
     * Parallel to TRANSPORT_BITS: the option of TRANSPORT_TAGS[i] sets bit TRANSPORT_BITS[i]. This
     * order is both the order readConfig reads the leaves in and the order writeConfig emits them.
     */
    private static final String[] TRANSPORT_TAGS = {
        "integrity", "confidentiality", "establish-trust-in-target", "establish-trust-in-client"
    };
    private static final int[] TRANSPORT_BITS = { 2, 4, 32, 64 };

    private int transportSupports;
    private int transportRequires;
    private String authMethod;
    private String realm;
    private boolean authRequired;
    private int authorizationSupports;
    private int authorizationRequires;

    public int getTransportSupports() {
        return transportSupports;
    }

    public int getTransportRequires() {
        return transportRequires;
    }

    /**
     * SSL is required when integrity or confidentiality is.
     */
    public boolean isSSLRequired() {
        // For example, requires 6 (integrity and confidentiality) gives true, while requires 96
        // (only the two trust bits) gives false.
        return (transportRequires & (2 | 4)) != 0;
    }

    /**
     * "USERNAME_PASSWORD", or null / "NONE" for no client authentication.
     */
    public String getAuthMethod() {
        return authMethod;
    }

    public String getRealm() {
        return realm;
    }

    public boolean getAuthRequired() {
        return authRequired;
    }

    public int getAuthorizationSupports() {
        return authorizationSupports;
    }

    public int getAuthorizationRequires() {
        return authorizationRequires;
    }

    /**
     * Reads an ior-security-config element; each option is NONE, SUPPORTED or REQUIRED.
     */
    public void readConfig(XmlReader in) throws IOException, ScanException {
        in.takeStart("ior-security-config");
        if (in.atStart("transport-config")) {
            in.takeStart("transport-config");
            for (int i = 0; i < TRANSPORT_TAGS.length; i++) {
                // A missing element comes back as null, which matches neither test, so the option
                // counts as NONE.
                String s = in.peekLeaf(TRANSPORT_TAGS[i]);
                // For example, integrity REQUIRED and confidentiality SUPPORTED give requires 2
                // and supports 2|4 = 6.
                if ("REQUIRED".equalsIgnoreCase(s)) {
                    transportRequires |= TRANSPORT_BITS[i];
                    transportSupports |= TRANSPORT_BITS[i];
                } else if ("SUPPORTED".equalsIgnoreCase(s)) {
                    transportSupports |= TRANSPORT_BITS[i];
                }
            }
            in.takeEnd("transport-config");
        }
        if (in.atStart("as-context")) {
            in.takeStart("as-context");
            authMethod = in.peekLeaf("auth-method");
            realm = in.peekLeaf("realm");
            String s = in.peekLeaf("required");
            // A missing required leaf leaves authRequired false. parseBoolean is true only for the
            // text true, in any letter case.
            authRequired = s != null && Boolean.parseBoolean(s);
            in.takeEnd("as-context");
        }
        if (in.atStart("sas-context")) {
            in.takeStart("sas-context");
            String s = in.peekLeaf("caller-propagation");
            if ("REQUIRED".equalsIgnoreCase(s)) {
                // Caller propagation uses only the IdentityAssertion bit 1024, and it is assigned,
                // not ORed.
                authorizationRequires = authorizationSupports = 1024;
            } else if ("SUPPORTED".equalsIgnoreCase(s)) {
                authorizationSupports = 1024;
            }
            in.takeEnd("sas-context");
        }
        in.takeEnd("ior-security-config");
    }

    public void writeConfig(XmlWriter out) throws IOException {
        out.writeStartTag("ior-security-config");
        // transport-config and sas-context are always written, with NONE for unset bits, while
        // as-context is written only when authMethod is set. Reading and then writing can
        // therefore add elements the input lacked.
        out.writeStartTag("transport-config");
        for (int i = 0; i < TRANSPORT_TAGS.length; i++)
            out.writeTaggedText(TRANSPORT_TAGS[i], option(transportSupports, transportRequires, TRANSPORT_BITS[i]));
        out.writeEndTag("transport-config");
        if (authMethod != null) {
            out.writeStartTag("as-context");
            out.writeTaggedText("auth-method", authMethod);
            if (realm != null)
                out.writeTaggedText("realm", realm);
            out.writeTaggedText("required", String.valueOf(authRequired));
            out.writeEndTag("as-context");
        }
        out.writeStartTag("sas-context");
        out.writeTaggedText("caller-propagation", option(authorizationSupports, authorizationRequires, 1024));
        out.writeEndTag("sas-context");
        out.writeEndTag("ior-security-config");
    }

    private static String option(int supports, int requires, int bit) {
        // For example, supports 6 and requires 2 give REQUIRED for bit 2, SUPPORTED for bit 4 and
        // NONE for bit 32.
        return (requires & bit) != 0 ? "REQUIRED" : (supports & bit) != 0 ? "SUPPORTED" : "NONE";
    }
}
