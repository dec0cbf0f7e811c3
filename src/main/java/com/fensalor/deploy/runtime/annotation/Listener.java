/*
 * A marker annotation with no members, allowed only on types and kept at run time, so its presence
 * alone carries the meaning.
 */
package com.fensalor.deploy.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Listener {    
}
