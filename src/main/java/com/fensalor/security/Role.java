/*
 * Holds a role name fixed at construction and a description that may be set later; toString
 * returns the bare name, so a Role prints as just its name.
 */
package com.fensalor.security;

import java.io.Serializable;

/**
 * A security role declared by an application module.
 */
public class Role implements Serializable {
    private static final long serialVersionUID = -3410478830542352374L;

    private String name;
    private String description;

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String toString() {
        return name;
    }
}
