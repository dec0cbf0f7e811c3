/*
 * Holds what an EJB home reports about its bean: the home reference, the home and remote interface
 * classes, the primary key class, and the session and stateless-session flags. All of these are
 * fixed at construction and returned unchanged by the getters. The class is Serializable, so an
 * instance can be written to an object stream along with its fields.
 */
package com.fensalor.ejb.portable;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

/**
 * The metadata of an enterprise bean, as returned by EJBHome.getEJBMetaData.
 */
public final class EJBMetaDataImpl implements EJBMetaData, Serializable {

    private static final long serialVersionUID = 1L;

    private final EJBHome home;
    private final Class homeClass;
    private final Class remoteClass;
    private final Class primaryKeyClass;
    private final boolean session;
    private final boolean statelessSession;

    public EJBMetaDataImpl(EJBHome home, Class homeClass, Class remoteClass,
                           Class primaryKeyClass, boolean session, boolean statelessSession) {
        this.home = home;
        this.homeClass = homeClass;
        this.remoteClass = remoteClass;
        this.primaryKeyClass = primaryKeyClass;
        this.session = session;
        this.statelessSession = statelessSession;
    }

    public EJBHome getEJBHome() { return home; }

    public Class getHomeInterfaceClass() { return homeClass; }

    public Class getRemoteInterfaceClass() { return remoteClass; }

    /** Session beans have no primary key. */
    public Class getPrimaryKeyClass() {
        // Any instance built with session true throws here, whatever primaryKeyClass holds;
        // otherwise the stored class is returned as given, null included.
        if (session)
            throw new RuntimeException("A session bean has no primary key");
        return primaryKeyClass;
    }

    public boolean isSession() { return session; }

    public boolean isStatelessSession() { return statelessSession; }
}
