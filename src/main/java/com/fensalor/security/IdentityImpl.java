/*
 * Lets a user identity be created from a name alone, via java.security.Identity.
 */
package com.fensalor.security;

import java.security.Identity;

/**
 * 用户身份，它是java.security.Identity的实现。
 */
public class IdentityImpl extends Identity {

    /**
     * 使用用户名来实例化一个用户身份。
     *
     * @param name 用户名
     */
    public IdentityImpl(String name) {
        super(name);
    }
}
