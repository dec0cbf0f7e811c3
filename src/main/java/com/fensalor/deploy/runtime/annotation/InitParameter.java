/*
 * A name and value pair nested inside Filter and Servlet.
 */
package com.fensalor.deploy.runtime.annotation;

public @interface InitParameter {
    String name();
    String value();
}
