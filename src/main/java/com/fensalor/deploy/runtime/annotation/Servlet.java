/*
 * A type-level annotation, readable at run time, that describes a servlet with a single URL
 * pattern and optional startup order and init parameters.
 */
package com.fensalor.deploy.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Servlet {
    // Both name and urlPattern lack defaults and must be given.
    String name();
    String urlPattern();
    int loadOnStartup() default 0;
    public InitParameter[] initParameters() default {};
}
