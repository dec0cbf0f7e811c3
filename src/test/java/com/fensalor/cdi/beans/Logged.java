/*
 * Runtime-retained interceptor binding for types or methods; marking Greeter with it routes
 * Greeter's calls through LogInterceptor.
 */
package com.fensalor.cdi.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.interceptor.InterceptorBinding;

@InterceptorBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Logged {
}
