/*
 * Describes one service reference and turns it into the object bound in JNDI or injected for it.
 * readXml fills the fields from a service-ref element. readConfig can then set a JNDI name and
 * replace the WSDL location. getObject binds either a link to that JNDI name or a name-only
 * Reference. getInjectedObject builds the JAX-WS Service on the context class loader and returns
 * it, or a port of it when the reference type is not itself a Service.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.naming.jndi.factories.RefObjectFactory;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.net.URL;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/**
 * A service-ref to a JAX-WS service. The injected object is the generated service, or a port of
 * it when the reference type is a port interface.
 */
public class ServiceRef extends NamedObject {
    private String serviceInterface;
    private String serviceRefType;
    private String wsdlFileName;
    private QName serviceQName;

    public ServiceRef() {
    }

    public ServiceRef(String name, String type) {
        super(name, type);
    }

    public String getServiceInterface() {
        return serviceInterface;
    }

    public void setServiceInterface(String serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    public String getServiceRefType() {
        return serviceRefType;
    }

    public void setServiceRefType(String serviceRefType) {
        this.serviceRefType = serviceRefType;
    }

    public String getWsdlFileName() {
        return wsdlFileName;
    }

    public void setWsdlFileName(String wsdlFileName) {
        this.wsdlFileName = wsdlFileName;
    }

    public QName getServiceQName() {
        return serviceQName;
    }

    public void setServiceQName(QName serviceQName) {
        this.serviceQName = serviceQName;
    }

    @Override
    public Object getObject() {
        // A resolved reference carries its JNDI name under address type "url" for
        // RefObjectFactory. Otherwise only the reference name goes into the Reference, for
        // InjectedObjectFactory.
        if (isResolved()) {
            return new Reference(getType(), new StringRefAddr("url", getJndiName()),
                                 RefObjectFactory.class.getName(), null);
        }
        return new Reference(getType(), new StringRefAddr("name", getName()),
                             InjectedObjectFactory.class.getName(), null);
    }

    @Override
    public Object getInjectedObject(Object context) throws Exception {
        if (isResolved())
            return super.getInjectedObject(context);
        // The context class loader loads the service interface and reference type classes, and it
        // is searched first for a WSDL path.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL wsdl = null;
        if (wsdlFileName != null && wsdlFileName.length() > 0) {
            wsdl = (wsdlFileName.indexOf(':') > 1) ? new URL(wsdlFileName) : loader.getResource(wsdlFileName);
            // The owner's resources are a fallback; wsdl stays null if neither finds the file.
            if (wsdl == null && owner != null)
                wsdl = owner.getResource(wsdlFileName);
        }
        Service service;
        Class<?> intf = (serviceInterface == null) ? Service.class : loader.loadClass(serviceInterface);
        // A generated Service subclass uses its (URL, QName) constructor only when both the WSDL
        // and the service QName are known, else its no-argument constructor.
        if (intf != Service.class && Service.class.isAssignableFrom(intf)) {
            if (wsdl != null && serviceQName != null)
                service = (Service)intf.getConstructor(URL.class, QName.class).newInstance(wsdl, serviceQName);
            else
                service = (Service)intf.getConstructor().newInstance();
        } else {
            // Plain Service, or an interface that is not a Service, goes through Service.create
            // with a WSDL and QName that may each be null.
            service = Service.create(wsdl, serviceQName);
        }
        String refType = (serviceRefType != null) ? serviceRefType : getType();
        if (refType == null)
            return service;
        Class<?> typeClass = loader.loadClass(refType);
        // A Service type, subclasses included, gets the service itself; any other type is asked of
        // the service as a port interface.
        if (Service.class.isAssignableFrom(typeClass))
            return service;
        return service.getPort(typeClass);
    }

    public void readXml(XmlReader in) throws IOException, ScanException {
        // The children must come in schema order: take calls require their element, and peek calls
        // read it only if present.
        in.takeStart("service-ref");
        Descriptor.readDescriptionGroup(in);
        name = in.takeLeaf("service-ref-name");
        serviceInterface = in.takeLeaf("service-interface");
        serviceRefType = in.peekLeaf("service-ref-type");
        // The bound type is the service-ref-type when given, else the service-interface.
        type = (serviceRefType != null) ? serviceRefType : serviceInterface;
        wsdlFileName = in.peekLeaf("wsdl-file");
        // The jaxrpc-mapping-file is read past and its value dropped.
        in.peekLeaf("jaxrpc-mapping-file");
        String qname = in.peekLeaf("service-qname");
        if (qname != null)
            serviceQName = QName.valueOf(qname);
        // Any number of port-component-ref, handler and handler-chains branches are skipped whole.
        while (in.atStart("port-component-ref") || in.atStart("handler") || in.atStart("handler-chains"))
            in.skipBranch();
        readInjections(in);
        in.takeEnd("service-ref");
    }

    /**
     * Reads the server configuration of the reference, after its service-ref-name: an optional
     * jndi-name and wsdl-override; anything else is skipped.
     */
    public void readConfig(XmlReader in) throws IOException, ScanException {
        String jndi = in.peekLeaf("jndi-name");
        if (jndi != null)
            setJndiName(jndi);
        // A wsdl-override replaces any wsdl-file already read by readXml.
        String wsdl = in.peekLeaf("wsdl-override");
        if (wsdl != null)
            wsdlFileName = wsdl;
        while (in.atStart())
            in.skipBranch();
    }
}
