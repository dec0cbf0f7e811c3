/*
 * Declares the management attributes of the HTTP session service: the default timeout in minutes,
 * the in-memory session limit, the invalidation and swap check intervals in seconds, distribution,
 * replication, stickiness and persistence flags, and two policy strings for when the session
 * maximum is reached.
 */
package com.fensalor.web.session;

import com.fensalor.service.ServiceMBean;

/**
 * HttpSession管理
 *
 */
public interface SessionServiceMBean extends ServiceMBean {
    int getDefaultSessionTimeout();

    void setDefaultSessionTimeout(int minutes);

    int getMaxSessionsInCache();

    void setMaxSessionsInCache(int maxSessions);

    int getSessionInvalidateCheckInterval();

    void setSessionInvalidateCheckInterval(int sec);

    int getSessionSwapCheckInterval();

    void setSessionSwapCheckInterval(int sec);

    boolean getDistributable();

    void setDistributable(boolean value);

    boolean getReplicable();

    void setReplicable(boolean value);

    boolean getSessionStick();

    void setSessionStick(boolean value);

    boolean getPersisteSession();

    void setPersisteSession(boolean dest);

    boolean getDestorySessionOnApplicationStop();

    void setDestorySessionOnApplicationStop(boolean dest);
    /**
     * The policy values are plain strings; this interface does not restrict which values are
     * accepted.
     */
    String getSessionCreationPolicyOnMax();
    void setSessionCreationPolicyOnMax(String value);
    String getBackgroundPolicyOfOverrideOnMax();
    void setBackgroundPolicyOfOverrideOnMax(String value);

    /**
     * 启用/禁用集群管理器的任播功能。
     * @param v 真值表示启用，
     *        假值表示禁用
     */
    void setAnycasting(boolean v);

    /**
     * @return 集群管理器的任播功能当前是启用还是禁用。
     */
    boolean getAnycasting();
}
