/*
 * Describes a resource reference with its authentication mode, sharing scope and optional resource
 * principal, and supplies the resource it names. readXml and the four-argument constructor fill
 * these fields, and checkResourceType presets java:comp/ORB for CORBA ORB types. getObject turns a
 * resolved reference into a URL for java.net.URL types, or else into a JNDI Reference through
 * RefObjectFactory. getInjectedObject returns the shared ORB or a URL directly and gives other
 * types to the superclass.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.connector.security.ResourcePrincipal;
import com.fensalor.corba.ORBManager;
import com.fensalor.naming.jndi.factories.RefObjectFactory;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

public class ResourceRef extends NamedObject {
    public final static String APPLICATION_AUTH = "Application";
    public final static String CONTAINER_AUTH = "Container";

    public final static String SHAREABLE = "Shareable";
    public final static String UNSHAREABLE = "Unshareable";

    private String auth;
    /**
     * False after the no-arg constructor until readXml or the full constructor sets it.
     */
    private boolean shareable;
    private ResourcePrincipal principal;

    public ResourceRef() {
    }

    public ResourceRef(String name, String type, String auth, boolean shareable) {
        super(name, type);
        this.auth = auth;
        this.shareable = shareable;
        checkResourceType(type);
    }

    public String getAuth() {
        return auth;
    }

    public String getSharingScope() {
        // Maps the flag back to the descriptor's scope words.
        return shareable? SHAREABLE : UNSHAREABLE;
    }

    public boolean isShareable() {
        return shareable;
    }

    public ResourcePrincipal getResourcePrincipal() {
        return principal;
    }

    public void setResourcePrincipal(ResourcePrincipal principal) {
        this.principal = principal;
    }

    @Override
    public void override(NamedObject from) {
        super.override(from);
        ResourceRef ref = (ResourceRef) from;
        // Only auth and principal are taken over, and only when set in `from`. The sharing flag is
        // not copied.
        if (ref.auth != null)
            auth = ref.auth;
        if (ref.principal != null)
            principal = ref.principal;
    }

    @Override
    public Object getObject() {
        if (!isResolved())
            return null;
        if (getType().equals("java.net.URL")) {
            try {
                // The JNDI name holds the URL text. Malformed text gives null here, whereas
                // getInjectedObject lets MalformedURLException propagate.
                return new URL(getJndiName());
            } catch (MalformedURLException ex) {
                return null;
            }
        }
        return new Reference(
            getType(), 
            new StringRefAddr("url", getJndiName()),
            RefObjectFactory.class.getName(),
            null);
    }

    @Override
    public Object getInjectedObject(Object context) throws Exception {
        String type = getType();
        // Both ORB type names get the same ORB from ORBManager.
        if (type.equals("org.omg.CORBA.ORB") || type.equals("org.omg.CORBA_2_3.ORB")) {
            return ORBManager.getORB();
        } else if (type.equals("java.net.URL")) {
            return new URL(getJndiName());
        } else {
            return super.getInjectedObject(context);
        }
    }

    public void readXml(XmlReader in) throws IOException, ScanException {
        in.takeStart("resource-ref");
        Descriptor.skipDescription(in);
        name = in.takeLeaf("res-ref-name");
        type = in.takeLeaf("res-type");
        auth = in.peekLeaf("res-auth");
        // An absent res-auth element defaults to container authentication.
        if (auth == null) {
            auth = CONTAINER_AUTH;
        }
        String sharing = in.peekLeaf("res-sharing-scope");
        // An absent element defaults to shareable; otherwise anything but "Shareable", case
        // ignored, makes the ref unshareable.
        shareable = sharing == null || sharing.equalsIgnoreCase(SHAREABLE);
        checkResourceType(type);
        readInjections(in);
        in.takeEnd("resource-ref");
    }

    private void checkResourceType(String type) {
        // Only the two ORB types get a preset name, and all other types keep theirs.
        if (type.equals("org.omg.CORBA.ORB") || type.equals("org.omg.CORBA_2_3.ORB"))
            setJndiName("java:comp/ORB");
    }
}
