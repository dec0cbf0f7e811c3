/*
 * Holds the concurrency settings for one bean method, a lock mode and an optional access timeout,
 * and fills them by reading a concurrent-method XML element.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.StringManager;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

public class ConcurrentMethod {

    private EJBMethod beanMethod;
    /**
     * Has three states: true for Read, false for Write, and null when no lock was read or set.
     */
    private Boolean readLock;
    private Timeout accessTimeout;

    private static StringManager sm = StringManager.getManager();

    public ConcurrentMethod() {}

    public ConcurrentMethod(EJBMethod beanMethod) {
        this.beanMethod = beanMethod;
    }

    public EJBMethod getBeanMethod() {
        return beanMethod;
    }

    public Boolean getReadLock() {
        return readLock;
    }

    public void setReadLock(Boolean readLock) {
        this.readLock = readLock;
    }

    public boolean isReadLock() {
        // A missing lock setting counts as not read-locked.
        return readLock != null && readLock.booleanValue();
    }

    public Timeout getAccessTimeout() {
        return accessTimeout;
    }

    public void setAccessTimeout(Timeout accessTimeout) {
        this.accessTimeout = accessTimeout;
    }

    public void readXml(XmlReader in) throws ScanException, IOException {
        //<concurrent-method>
        in.takeStart("concurrent-method");

        //<method>
        in.takeStart("method");
        // Each call builds a new EJBMethod, which replaces any method given to the constructor.
        beanMethod = new EJBMethod();
        beanMethod.readNamedMethod(in);
        in.takeEnd("method");

        //<lock>
        String lockType = in.peekLeaf("lock");
        // Without a lock element, readLock keeps its previous value, which is null on a new
        // instance. The match ignores case, so READ and read both count, and any other text raises
        // a ScanException.
        if (lockType != null) {
            if (lockType.equalsIgnoreCase("Read")) {
                readLock = true;
            } else if (lockType.equalsIgnoreCase("Write")) {
                readLock = false;
            } else {
                throw new ScanException(sm.get("INVALID_LOCK"), in.getLocator());
            }
        }

        //<access-timeout>
        if (in.atStart("access-timeout")) {
            // The access-timeout element is optional; when it is absent, accessTimeout keeps its
            // previous value.
            in.takeStart("access-timeout");
            accessTimeout = new Timeout();
            accessTimeout.readXml(in);
            in.takeEnd("access-timeout");
        }

        //</concurrent-method>
        in.takeEnd("concurrent-method");
    }
}
