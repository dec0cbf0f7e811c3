/*
 * Describes one EJB session bean: session type, transaction and concurrency management, startup
 * init, depends-on list, stateful timeout, and its remove, concurrent and async method
 * declarations. It can be built in code or by reading the ejb-jar XML. readXml calls readXml_1 and
 * readXml_2 around the session-specific elements, reading those in a fixed order and reading some
 * only for certain module versions. The add methods merge entries that have the same bean method,
 * and the lookup methods choose the declaration with the highest match level. The statistics
 * getters cast getStats to session-bean stats and return 0 when there are none.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.ejb.container.SessionBeanStats;
import com.fensalor.ejb.container.StatefulSessionBeanStats;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;

public class SessionBeanModel extends EJBModel implements SessionBeanModelMBean {
    /**
     * Null until readXml sees a session-type element; getJ2eeType dereferences it, so it must be
     * set first.
     */
    SessionType sessionType = null;
    /**
     * False means container-managed; this is also the value when no transaction-type element is
     * present.
     */
    boolean isBMT;
    boolean initOnStartup;
    boolean isBMC;
    /**
     * Insertion order is kept, and entries that are equal under DependsOnDesc.equals are stored
     * once.
     */
    LinkedHashSet<DependsOnDesc> dependsOnEjbList = new LinkedHashSet<DependsOnDesc>();
    /**
     * These arrays start empty and are replaced by the array Utils.addToList returns on each add,
     * so they are not null when set only by the code here.
     */
    RemoveMethod[] removeMethods = new RemoveMethod[0];
    ConcurrentMethod[] concurrentMethods = new ConcurrentMethod[0];
    AsyncMethod[] asyncMethods = new AsyncMethod[0];

    private Timeout statefulTimeout;

    private static StringManager sm = StringManager.getManager();

    public SessionBeanModel(EJBModule module) {
        super(module);
    }

    /**
     * The whole description is read during construction, so the reader must be positioned at the
     * bean's content.
     */
    public SessionBeanModel(EJBModule module, XmlReader in)
        throws IOException, ScanException {
        super(module);
        readXml(in);
    }

    /**
     * For example, Stateful gives "StatefulSessionBean".
     */
    public String getJ2eeType() {
        return sessionType.toString() + "SessionBean";
    }

    public String getType() {
        return "Session";
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public boolean isStateless() {
        return (sessionType == SessionType.Stateless);
    }

    public boolean isStateful() {
        return (sessionType == SessionType.Stateful);
    }

    public boolean isSingleton() {
        return (sessionType == SessionType.Singleton);
    }

    public boolean isBeanManagedTx() {
        return isBMT;
    }

    public boolean isBeanManagedConcurrency() {
        return isBMC;
    }

    public void setStatefulTimeout(Timeout timeout) {
        statefulTimeout = timeout;
    }

    public Timeout getStatefulTimeout() {
        return statefulTimeout;
    }

    public RemoveMethod[] getRemoveMethods() {
        return removeMethods;
    }

    /**
     * An entry whose bean method is exactly equal is not added again; only its retain flag is
     * updated, and only when the new one sets it. Otherwise a non-null retain flag is first copied
     * onto every existing entry whose method matches the new one, and then the new entry is
     * appended.
     */
    public void addRemoveMethod(RemoveMethod remove) {
        Boolean retain = remove.getRetainIfException();
        for (RemoveMethod m: removeMethods) {
            if (remove.getBeanMethod().equals(m.getBeanMethod())) {
                if (retain != null) {
                    m.setRetainIfException(retain);
                }
                return;
            }
        }
        if (retain != null) {
            for (RemoveMethod m: removeMethods) {
                if (remove.getBeanMethod().match(m.getBeanMethod())) {
                    m.setRetainIfException(retain);
                }
            }
        }
        removeMethods = Utils.addToList(removeMethods, remove);
    }

    /**
     * Keeps the entry with the highest match level; -1 means no match, a tie keeps the earlier
     * entry, and null is returned when nothing matches.
     */
    public RemoveMethod getRemoveMethod(Method method, int intf) {
        RemoveMethod bestMatch = null;
        int bestLevel = -1;
        for (RemoveMethod removeMethod: removeMethods) {
            int level = removeMethod.getBeanMethod().match(method, intf);
            if (level != -1 && level > bestLevel) {
                bestLevel = level;
                bestMatch = removeMethod;
            }
        }
        return bestMatch;
    }

    /**
     * A duplicate bean method merges only the non-null read-lock and access-timeout values into
     * the existing entry; a new method is appended.
     */
    public void addConcurrentMethod(ConcurrentMethod method) {
        for (ConcurrentMethod m: concurrentMethods) {
            if (method.getBeanMethod().equals(m.getBeanMethod())) {
                if (method.getReadLock() != null) {
                    m.setReadLock(method.getReadLock());
                }
                if (method.getAccessTimeout() != null) {
                    m.setAccessTimeout(method.getAccessTimeout());
                }
                return;
            }
        }
        concurrentMethods = Utils.addToList(concurrentMethods, method);
    }

    public AsyncMethod[] getAsyncMethods() {
        return asyncMethods;
    }

    /**
     * A bean method that is already present is ignored, so each appears once.
     */
    public void addAsyncMethod(AsyncMethod method) {
        for (AsyncMethod m: asyncMethods) {
            if (method.getBeanMethod().equals(m.getBeanMethod())) {
                return;
            }
        }
        asyncMethods = Utils.addToList(asyncMethods, method);
    }

    /**
     * Same highest-level selection as getRemoveMethod, but it passes name and interface 0 to
     * match.
     */
    public ConcurrentMethod findConcurrentMethod(Method method) {
        int bestLevel = -1;
        ConcurrentMethod bestMatch = null;
        for (ConcurrentMethod conc: concurrentMethods) {
            int level = conc.getBeanMethod().match(name, method, 0);
            if (level != -1 && level > bestLevel) {
                bestLevel = level;
                bestMatch = conc;
            }
        }
        return bestMatch;
    }

    public AsyncMethod findAsyncMethod(Method method) {
        int bestLevel = -1;
        AsyncMethod bestMatch = null;
        for (AsyncMethod asyc: asyncMethods) {
            int level = asyc.getBeanMethod().match(name, method, 0);
            if (level != -1 && level > bestLevel) {
                bestLevel = level;
                bestMatch = asyc;
            }
        }
        return bestMatch;
    }

    /**
     * Returns 0 when no stats object exists yet.
     */
    public long getMethodReadyCount() {
        SessionBeanStats stats = (SessionBeanStats)getStats();
        return (stats == null) ? 0 : stats.getMethodReadyCount().getCurrent();
    }

    /**
     * Non-stateful beans always report 0, even when stats exist.
     */
    public long getPassiveCount() {
        if (sessionType == SessionType.Stateful) {
            StatefulSessionBeanStats stats = (StatefulSessionBeanStats)getStats();
            return (stats == null) ? 0 : stats.getPassiveCount().getCurrent();
        }
        return 0;
    }

    /**
     * Elements must come in the order read here: session-type; then, for major version 3 or above,
     * stateful-timeout, timeout method, timers, init-on-startup, concurrency-management-type,
     * concurrent-method and depends-on, then init, remove and async methods; and finally
     * transaction-type. The elements that need minor version 1 or above are read only then, so a
     * 3.1 module reads stateful-timeout and a 3.0 module does not.
     */
    public void readXml(XmlReader in)
        throws IOException, ScanException {
        readXml_1(in);
        // The value is also stored as a property and matched without regard to case, so
        // "stateless" is accepted; any other value throws ScanException with the reader's
        // location.
        String sessionType = in.peekLeaf("session-type");
        if (sessionType != null) {
            setProperty("session-type", sessionType);
            if (sessionType.equalsIgnoreCase("Stateless")) {
                this.sessionType = SessionType.Stateless;
            }
            else if (sessionType.equalsIgnoreCase("Stateful")) {
                this.sessionType = SessionType.Stateful;
            }
            else if (sessionType.equalsIgnoreCase("Singleton")) {
                this.sessionType = SessionType.Singleton;
            } else {
                throw new ScanException(sm.get("INVALID_SESSION_TYPE"), in.getLocator());
            }
        }
        if (module.getMajorVersion() >= 3) {
            if (module.getMinorVersion() >= 1 && in.atStart("stateful-timeout")) {
                statefulTimeout = new Timeout();
                statefulTimeout.readXml(in);
            }
            readTimeoutMethod(in);
            readTimers(in);
            if (module.getMinorVersion() >= 1) { //from ejb3.1
                // Only True or False, in any case, are accepted; anything else throws
                // ScanException.
                String initType = in.peekLeaf("init-on-startup");
                if (initType != null) {
                    if (initType.equalsIgnoreCase("True")) {
                        initOnStartup = true;
                    } else if (initType.equalsIgnoreCase("False")) {
                        initOnStartup = false;
                    } else {
                        throw new ScanException(sm.get("INVALID_INIT_ON_STARTUP"), in.getLocator());
                    }
                }
                // Container sets container-managed concurrency and Bean sets bean-managed; other
                // values throw ScanException.
                String concType = in.peekLeaf("concurrency-management-type");
                if (concType != null) {
                    if (concType.equalsIgnoreCase("Container")) {
                        isBMC = false;
                    }
                    else if (concType.equalsIgnoreCase("Bean")) {
                        isBMC = true;
                    }
                    else {
                        throw new ScanException(sm.get("INVALID_TRANSACTION_TYPE"), in.getLocator());
                    }
                }
                readConcurrentMethod(in);
                readDependsOn(in);
            }
            readInitMethod(in);
            readRemoveMethod(in);
            readAsyncMethod(in);
        }
        // Read after all the version-gated elements, so it must follow them in the descriptor.
        String transType = in.peekLeaf("transaction-type");
        if (transType != null) {
            setProperty("transaction-type", transType);
            if (transType.equalsIgnoreCase("Container")) {
                isBMT = false;
            }
            else if (transType.equalsIgnoreCase("Bean")) {
                isBMT = true;
            }
            else {
                throw new ScanException(sm.get("INVALID_TRANSACTION_TYPE"), in.getLocator());
            }
        }
        readXml_2(in);
    }

    private void readConcurrentMethod(XmlReader in)
        throws IOException, ScanException {
        // Consumes consecutive concurrent-method elements, merging each through
        // addConcurrentMethod.
        while (in.atStart("concurrent-method")) {
            ConcurrentMethod concMethod = new ConcurrentMethod();
            concMethod.readXml(in);
            addConcurrentMethod(concMethod);
        }
    }

    private void readDependsOn(XmlReader in)
        throws IOException, ScanException {
        // The do-while reads the first ejb-name unconditionally, so a depends-on element must
        // contain at least one ejb-name.
        if (in.atStart("depends-on")) {
            in.takeStart("depends-on");
            do {
                String ejbName = in.takeLeaf("ejb-name");
                addDependsOn(ejbName);
            } while (in.atStart("ejb-name"));
            in.takeEnd("depends-on");
        }
    }

    /**
     * Each name is wrapped with this bean as the owning model.
     */
    void addDependsOn(String... list) {
        for (String l : list) {
            dependsOnEjbList.add(new DependsOnDesc(this, l));
        }
    }

    /**
     * Returns the live set, so changes by the caller affect this model.
     */
    public LinkedHashSet<DependsOnDesc> getDependsOnEjbList() {
        return dependsOnEjbList;
    }

    /**
     * Consumes each init-method element with its create-method and bean-method children in that
     * order, so the reader moves past them.
     */
    private void readInitMethod(XmlReader in)
        throws IOException, ScanException {
        while (in.atStart("init-method")) {
            EJBMethod createMethod = new EJBMethod();
            EJBMethod initMethod = new EJBMethod();
            in.takeStart("init-method");
            in.takeStart("create-method");
            createMethod.readNamedMethod(in);
            in.takeEnd("create-method");
            in.takeStart("bean-method");
            initMethod.readNamedMethod(in);
            in.takeEnd("bean-method");
            in.takeEnd("init-method");
        }
    }

    /**
     * Consumes consecutive remove-method elements, merging each through addRemoveMethod.
     */
    private void readRemoveMethod(XmlReader in)
        throws IOException, ScanException {
        while (in.atStart("remove-method")) {
            RemoveMethod removeMethod = new RemoveMethod();
            removeMethod.readXml(in);
            addRemoveMethod(removeMethod);
        }
    }

    /**
     * Consumes consecutive async-method elements; duplicates are dropped by addAsyncMethod.
     */
    private void readAsyncMethod(XmlReader in)
        throws IOException, ScanException {
        while (in.atStart("async-method")) {
            AsyncMethod asyncMethod = new AsyncMethod();
            asyncMethod.readXml(in);
            addAsyncMethod(asyncMethod);
        }
    }

    public void readConfig(XmlReader in)
        throws IOException, ScanException {
        readConfig_1(in);
        readConfig_2(in);
    }

    /**
     * The shared config parts are written in the same two steps that readConfig reads them in,
     * inside a session element.
     */
    public void writeConfig(XmlWriter out)
        throws IOException {
        out.writeStartTag("session");
        writeConfig_1(out);
        writeConfig_2(out);
        out.writeEndTag("session");
    }

    /**
     * False both for a null array and for an empty one.
     */
    public boolean hasRemoveMethods() {
        if (removeMethods == null || removeMethods.length == 0) {
            return false;
        }
        return true;
    }
}
