/*
 * Scanning and registration meet here: the inherited getSatisfactoryClasses supplies the matched
 * classes, and discover passes each one, with the same WebModule, to a static processor call.
 * Nothing is kept between calls.
 */
package com.fensalor.deploy.runtime.annotation;

import com.fensalor.deploy.runtime.AbstractWebModuleDetector;
import com.fensalor.deploy.runtime.FensalorDefineAnnotationProcessor;
import com.fensalor.deploy.runtime.WebModule;

/**
 * Collects the classes carrying any annotation named in interestedAnnotations() and hands each one
 * to FensalorDefineAnnotationProcessor for registration.
 */
public class FensalorExtendAnnotationDetector extends AbstractWebModuleDetector {

    public void discover(WebModule module) {
        for (Class<?> classz : getSatisfactoryClasses()) {
            FensalorDefineAnnotationProcessor.discoverClass(module, classz);
        }
    }

    @Override
    public String[] interestedAnnotations() {
      // These strings must stay equal to the fully qualified names of the Filter, Listener and
      // Servlet types in this package, because a rename or move of a type is not caught by the
      // compiler.
      return new String[]{
                "com.fensalor.deploy.runtime.annotation.Filter",
                "com.fensalor.deploy.runtime.annotation.Listener",
                "com.fensalor.deploy.runtime.annotation.Servlet"
        };
    }
}
