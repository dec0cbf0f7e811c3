package com.fensalor.tools.monitor;

/**
 * 修改用户密码
 */
public interface Passwd {
    /**
     * 为用户设置新密码
     * @param user  用户名
     * @param oldPass 老密码
     * @param newPass 新密码
     */
    public void changePassword(String user, String oldPass, String newPass);
}
