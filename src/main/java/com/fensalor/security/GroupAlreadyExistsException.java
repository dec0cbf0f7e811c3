package com.fensalor.security;

/**
 * 表示用户域中已经存在名字相同的数据用户组
 *
 */
public class GroupAlreadyExistsException extends SecurityAdminException {

    /**
     * Constructs a GroupAlreadyExistsException with no detail message.
     */
    public GroupAlreadyExistsException() {
    }

    /**
     * Constructs a GroupAlreadyExistsException with the specified detail message.
     *
     * @param msg the details of the exception.
     */
    public GroupAlreadyExistsException(String msg) {
        // Passes the detail message unchanged to SecurityAdminException.
        super(msg);
    }
}
