/*
 * Describes a resource environment reference and supplies the container object its type names.
 * Both construction and readXml pass the type through checkResourceType, which presets a java:comp
 * JNDI name for known container types. getObject turns a resolved reference into a JNDI Reference
 * that RefObjectFactory looks up. getInjectedObject matches the type string exactly and takes the
 * object from the caller's context, the server Config or JNDI. Types it does not list go to the
 * superclass.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.ejb.container.Context;
import com.fensalor.ejb.container.SessionContextImpl;
import com.fensalor.ejb.container.UserTransactionImpl;
import com.fensalor.ejb.timer.TimerServiceImpl;
import com.fensalor.naming.jndi.factories.RefObjectFactory;
import com.fensalor.server.Config;
import com.fensalor.web.container.ServletComponent;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.ws.invocation.WebServiceContextImpl;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.ejb.EJBContext;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

public class ResourceEnvRef extends NamedObject {
    /**
     * Leaves the type unset until readXml runs.
     */
    public ResourceEnvRef() {
    }

    public ResourceEnvRef(String name, String type) {
        super(name, type);
        // The type must be non-null, because checkResourceType calls equals on it.
        checkResourceType(type);
    }

    @Override
    public Object getObject() {
        // An unresolved reference yields null instead of a Reference.
        if (!isResolved())
            return null;
        return new Reference(
            getType(), 
            new StringRefAddr("url", getJndiName()),
            RefObjectFactory.class.getName(),
            null);
    }

    @Override
    public Object getInjectedObject(Object context) throws Exception {
        String type = getType();
        // Each of the three context types returns the caller's context only if the context
        // implements the requested interface. Otherwise the result is null.
        if (type.equals("javax.ejb.EJBContext")) {
            if (context instanceof EJBContext)
                return context;
            return null;
        } else if (type.equals("javax.ejb.SessionContext")) {
            if (context instanceof SessionContext)
                return context;
            return null;
        } else if (type.equals("javax.ejb.MessageDrivenContext")) {
            if (context instanceof MessageDrivenContext)
                return context;
            return null;
        } else if (type.equals("javax.ejb.TimerService")) {
            // Each call wraps the EJB context in a new TimerServiceImpl.
            if (context instanceof Context)
                return new TimerServiceImpl((Context) context);
            return null;
        } else if (type.equals("javax.transaction.UserTransaction")) {
            // Three fallbacks in order. An EJB context gets a new UserTransactionImpl bound to the
            // configured transaction manager. Otherwise the configured UserTransaction is returned
            // if set. Otherwise a java:comp/UserTransaction lookup runs, and its NamingException
            // propagates.
            if (context instanceof Context)
                return new UserTransactionImpl((Context) context, Config.getTransactionManager());
            if(Config.getUserTransaction()!= null ) return Config.getUserTransaction();
            javax.naming.Context nctx = new InitialContext();
            return nctx.lookup("java:comp/UserTransaction");
        } else if (type.equals("javax.transaction.TransactionSynchronizationRegistry")) {
            // Returned the same way whatever the context is.
            return Config.getTransactionSynchronizationRegistry();
        } else if (type.equals("javax.xml.ws.WebServiceContext")) {
            // A session context yields the web service context held by its bean's EJB model. A
            // WebServiceContextImpl caller is itself the answer.
            if (context instanceof SessionContextImpl) {
                SessionContextImpl sc = (SessionContextImpl) context;
                EJBModel model = sc.getContainer().getEJBModel();
                return model.getWebServiceContext();
            } else if (context instanceof WebServiceContextImpl) {
                return context;
            } else {
                return null;
            }
        } else if (type.equals("javax.servlet.sip.SipFactory")) {
            if (context instanceof ServletComponent) {
                ServletComponent component = (ServletComponent) context;
                // The application name is read reflectively from the container's runtime class,
                // and NoSuchMethodException propagates if that class lacks the method. The lookup
                // then uses a per-application name: for example, app "shop" gives
                // "java:comp/env/sip/shop/SipFactory".
                Method getApplicationName = component.getContainer().getClass().
                    getMethod("getApplicationName");
                String appName = (String) getApplicationName.invoke(component.getContainer());
                javax.naming.Context nctx = new InitialContext();
                return nctx.lookup("java:comp/env/sip/" + appName + "/SipFactory");
            }
            return null;
        } else if (type.equals("javax.servlet.sip.TimerService")) {
            if (context instanceof ServletComponent) {
                ServletComponent component = (ServletComponent) context;
                // Same reflective lookup as above, ending in "/TimerService".
                Method getApplicationName = component.getContainer().getClass().
                    getMethod("getApplicationName");
                String appName = (String) getApplicationName.invoke(component.getContainer());
                javax.naming.Context nctx = new InitialContext();
                return nctx.lookup("java:comp/env/sip/" + appName + "/TimerService");
            }
            return null;
        } else if (type.equals("javax.servlet.sip.SipSessionsUtil")) {
            if (context instanceof ServletComponent){
                ServletComponent component = (ServletComponent) context;
                // Same reflective lookup as above, ending in "/SipSessionsUtil".
                Method getApplicationName = component.getContainer().getClass().
                    getMethod("getApplicationName");
                String appName = (String) getApplicationName.invoke(component.getContainer());
                javax.naming.Context nctx = new InitialContext();
                return nctx.lookup("java:comp/env/sip/" + appName + "/SipSessionsUtil");
            }
            return null;
        } else {
            // Every type not matched above goes to the superclass, including BeanManager.
            return super.getInjectedObject(context);
        }
    }

    public void readXml(XmlReader in) throws IOException, ScanException {
        in.takeStart("resource-env-ref");
        Descriptor.skipDescription(in);
        name = in.takeLeaf("resource-env-ref-name");
        // The type element is mandatory and is checked right after it is read.
        type = in.takeLeaf("resource-env-ref-type");
        checkResourceType(type);
        readInjections(in);
        in.takeEnd("resource-env-ref");
    }

    private void checkResourceType(String type) {
        // Types not listed here leave the JNDI name untouched. The three EJB context types all
        // share java:comp/EJBContext.
        if (type.equals("javax.transaction.UserTransaction"))
            setJndiName("java:comp/UserTransaction");
        else if (type.equals("javax.transaction.TransactionSynchronizationRegistry"))
            setJndiName("java:comp/TransactionSynchronizationRegistry");
        else if (type.equals("javax.ejb.TimerService"))
            setJndiName("java:comp/TimerService");
        else if (type.equals("javax.ejb.EJBContext") ||
                 type.equals("javax.ejb.SessionContext") ||
                 type.equals("javax.ejb.MessageDrivenContext"))
            setJndiName("java:comp/EJBContext");
        else if (type.equals("javax.enterprise.inject.spi.BeanManager"))
            setJndiName("java:comp/BeanManager");
    }
}
