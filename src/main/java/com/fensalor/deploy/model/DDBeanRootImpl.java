/*
 * Acts as the document node of the bean tree: a DDBeanImpl with an empty name and path "/" whose
 * root is itself. It holds at most one element child (rootBean), the DTD public and system IDs,
 * the owning deployable object and the XPath listeners. Beans anywhere in the tree call beanAdded,
 * beanRemoved and beanChanged here, and events fire only after a listener is registered, because
 * listener support is created on first use. Module type, DTD version and filename come from the
 * deployable object, so setDeployableObject must be called before those getters.
 */
package com.fensalor.deploy.model;

import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.enterprise.deploy.model.DDBeanRoot;
import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.model.XpathEvent;
import javax.enterprise.deploy.model.XpathListener;
import javax.enterprise.deploy.shared.ModuleType;

/** 
 * Deployment descriptor root bean.
 */
public class DDBeanRootImpl extends DDBeanImpl implements DDBeanRoot {
    protected DeployableObjectImpl deployableObject;
    protected DDBeanImpl rootBean;
    protected XpathListenerSupport listeners;
    protected String publicId;
    protected String systemId;

    DDBeanRootImpl(String publicId, String systemId) {
        super(null, "");
        // With a null parent the superclass constructor leaves root and path unset, so they are
        // set here.
        root = this;
        path = "/";
        this.publicId = publicId;
        this.systemId = systemId;
    }

    public DeployableObject getDeployableObject() {
        return deployableObject;
    }

    void setDeployableObject(DeployableObjectImpl deployableObject) {
        this.deployableObject = deployableObject;
    }

    public ModuleType getType() {
        // Throws NullPointerException if no deployable object has been set.
        return deployableObject.getType();
    }

    public String getModuleDTDVersion() {
        return deployableObject.getModuleDTDVersion();
    }

    public String getDDBeanRootVersion() {
        return deployableObject.getModuleDTDVersion(); 
    }

    public String getFilename() {
        ModuleType type = getType();
        // Maps the module type to its descriptor path inside the archive, such as WAR to
        // "WEB-INF/web.xml"; any other type gives null.
        if (type == ModuleType.EAR) {
            return "META-INF/application.xml";
        } else if (type == ModuleType.EJB) {
            return "META-INF/ejb-jar.xml";
        } else if (type == ModuleType.WAR) {
            return "WEB-INF/web.xml";
        } else if (type == ModuleType.RAR) {
            return "META-INF/ra.xml";
        } else if (type == ModuleType.CAR) {
            return "META-INF/application-client.xml";
        }
        return null;
    }

    public void addXpathListener(String xpath, XpathListener xpl) {
        if (listeners == null) {
            listeners = new XpathListenerSupport();
        }
        listeners.addXpathListener(xpath, xpl);
    }

    public void removeXpathListener(String xpath, XpathListener xpl) {
        if (listeners == null) {
            return;
        }
        listeners.removeXpathListener(xpath, xpl);
    }

    protected void beanAdded(DDBeanImpl source) {
        if (listeners != null) {
            listeners.fireXpathEvent(source, XpathEvent.BEAN_ADDED);
        }
    }

    protected void beanRemoved(DDBeanImpl source) {
        if (listeners != null) {
            listeners.fireXpathEvent(source, XpathEvent.BEAN_REMOVED);
        }
    }

    protected void beanChanged(DDBeanImpl source) {
        if (listeners != null) {
            listeners.fireXpathEvent(source, XpathEvent.BEAN_CHANGED);
        }
    }

    public void setText(String text) {
        // The root holds only the element child, never text.
        throw new IllegalStateException("Cannot set text value of root DDBean");
    }

    public DDBeanImpl addChildBean(String name) {
        // Only one top-level element is allowed, whatever name is asked for; adding a second
        // throws.
        if (rootBean != null) {
            throw new IllegalStateException("Root element already exists");
        }
        rootBean = super.addChildBean(name);
        return rootBean;
    }

    protected boolean removeChildBean(DDBeanImpl child) {
        if (child == rootBean) {
            // Clearing the field lets a new root element be added after the old one is detached.
            rootBean = null;
        }
        return super.removeChildBean(child);
    }

    public String getModuleDTDPublicId() {
        return publicId;
    }

    public void setModuleDTDPublicId(String publicId) {
        this.publicId = publicId;
    }

    public String getModuleDTDSystemId() {
        return systemId;
    }

    public void setModuleDTDSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void writeXml(XmlWriter out) throws IOException {
        if (rootBean == null) {
            throw new IllegalStateException("No root element in deployment descriptor");
        }

        // A DOCTYPE is written only when both IDs are present; otherwise just the element tree is
        // written.
        if (publicId != null && systemId != null) {
            out.writeDocType(rootBean.getName(), publicId, systemId);
        }

        rootBean.writeXml(out);
    }

    public void write(OutputStream out) throws IOException {
        write(out, "UTF-8");
    }

    public void write(OutputStream out, String enc) throws IOException {
        XmlWriter xmlOut = new XmlWriter(new OutputStreamWriter(out, enc));
        // The declaration names the same encoding the writer uses; flush, not close, leaves the
        // caller's stream open.
        xmlOut.writeXmlDeclaration(enc);
        writeXml(xmlOut);
        xmlOut.flush();
    }
}
