package com.fensalor.security;

/**
 * 表示用户域中缺少指定用户组。
 * 
 */
public class GroupNotFoundException extends SecurityAdminException {

    /**
     * Constructs a GroupNotFoundException with no detail message.
     */
    public GroupNotFoundException() {
    }

    /**
     * Constructs a GroupNotFoundException with the specified detail message.
     *
     * @param msg the details of the exception.
     */
    public GroupNotFoundException(String msg) {
        // Passes the detail message unchanged to SecurityAdminException.
        super(msg);
    }
}
