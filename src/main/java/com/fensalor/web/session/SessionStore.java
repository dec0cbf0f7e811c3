package com.fensalor.web.session;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * SessionStore接口用于将session信息做持久化存储的句柄, 通常用户不会直接正在使用.
 *
 */
public interface SessionStore {
    /**
     * 根据sessionID 从持久化存储中恢复session信息
     * 如果不匹配返回null
     *
     * @param id
     * @throws IOException
     */
    byte[] loadSessionData(
            String id) throws IOException;

    /**
     * 根据sessionID 将session 信息插叙到持久化存储中
     *
     * @param id
     * @param expiryTime
     * @param body
     * @throws IOException
     */
    void storeSessionData(
            String id, long expiryTime, byte[] body) throws IOException;

    /**
     * 根据sessionID 将session 信息插叙到持久化存储中,异步的方法
     *
     * @param id
     * @param expiryTime
     * @param body
     * @throws IOException
     */
    void storeSessionDataAsync(
            String id, long expiryTime, byte[] body) throws IOException;

    /**
     * 根据sessionID,将session 信息删除
     *
     * @param id
     * @throws IOException
     */
    void removeSessionData(
            String id) throws IOException;

    /**
     * 根据sessionID,将session 信息删除,异步的方法
     *
     * @param id
     * @throws IOException
     */
    void removeSessionDataAsync(
            String id) throws IOException;

    /**
     * 计算所有已过期的session ID 的集合
     *
     * @throws IOException
     */
    List<String> computeExpiredSessions() throws IOException;

    /**
     * 删除store service 中所有已过期的session
     *
     * @throws IOException
     */
    void removeExpiredSessions() throws IOException;

    /**
     * Implementations that need no reload can leave this empty, as SessionStoreAbstract does.
     */
    void refresh() throws IOException;

    public void close() throws IOException;
    
    
    /**
     * Returns the IDs of every session held in the store; StoreOnlyManager walks this list when it
     * releases all sessions.
     */
    Collection<String> findAllSessions();
}
