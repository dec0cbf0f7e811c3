/*
 * Sets a user's password by piping the new one into "passwd --stdin <user>" as a shell command,
 * with each argument single-quoted.
 */
package com.fensalor.tools.monitor;

/**
 * Linux 下 修改密码
 */
public class LinuxPasswd implements Passwd {

    @Override
    public void changePassword(String user, String oldPass, String newPass) {
        CommandUtil cmdUtil = CommandUtil.newInstance();
        String cmdStr = "echo " + quote(newPass) + " | passwd " + "--stdin " + quote(user);
        cmdUtil.executeCmd(cmdStr, null, null);
    }

    /**
     * 用单引号包裹参数, 防止shell解释其中的特殊字符
     */
    private static String quote(String s) {
        String value = String.valueOf(s);
        // Each embedded quote becomes '\'', so ab'c turns into 'ab'\''c'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

}
