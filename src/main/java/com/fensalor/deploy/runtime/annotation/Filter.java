/*
 * A type-level annotation, readable at run time, that describes a filter by its name, URL
 * patterns, servlet names, init parameters and a dispatcher int.
 */
package com.fensalor.deploy.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Filter {
	// There is no default, so every use must supply a name.
	public String name();
	public String[] urlPatterns() default {};
	public InitParameter[] initParameters() default {};
	public String[] servletNames() default {};
	public int dispatcher() default 15;
}
