/*
 * Pairs a ServletContainerInitializer with a web module detector built from its HandlesTypes
 * annotation. The constructor sorts each listed class into annotations, interfaces or other
 * classes. It then wraps the three sets in an anonymous AbstractWebModuleDetector whose name
 * carries the initializer's class name. When the annotation is absent, getDetector returns null.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.annotation.HandlesTypes;

public class ServletContainerInitializerInfo {
    private ServletContainerInitializer initializer;
    private IWebModuleDetector detector;

    public ServletContainerInitializerInfo(ServletContainerInitializer containerInitializer) {
        initializer = containerInitializer;
        HandlesTypes ht = containerInitializer.getClass().getAnnotation(HandlesTypes.class);
        if (ht != null) {
            Class<?>[] htClasses = ht.value();
            if (htClasses != null) {
                // record the target annotations/interfaces/super classes interested by this container initializer.
                final Set<String> annos = Utils.newSet();
                final Set<String> clses  = Utils.newSet();
                final Set<String> intfs  = Utils.newSet();
                for (Class<?> clazz : htClasses) {
                    String className = clazz.getName();
                    // Order matters: reflection also reports annotation types as interfaces, so
                    // testing isAnnotation first keeps them out of the interface set.
                    if (clazz.isAnnotation())
                        annos.add(className);
                    else if (clazz.isInterface())
                        intfs.add(className);
                    else
                        clses.add(className);
                }
                detector = new AbstractWebModuleDetector() {
                    @Override
                    public String getName() {
                        // Appends the initializer's class name, so detectors of different
                        // initializers get distinct names, for example base name plus
                        // "_com.x.MyInit".
                        return super.getName() + "_" +initializer.getClass().getName();
                    }
                    @Override
                    public String[] interestedAnnotations() {
                        // Each call builds a fresh array from the set, and duplicate class names
                        // have already collapsed.
                        return annos.toArray(new String[0]);
                    }
                    @Override
                    public String[] interestedSuperClasses() {
                        return clses.toArray(new String[0]);
                    }
                    @Override
                    public String[] interestedInterfaces() {
                        return intfs.toArray(new String[0]);
                    }
                };
            }
        }
    }

    public ServletContainerInitializer getInitializer() {
        return initializer;
    }

    public IWebModuleDetector getDetector() {
        return detector;
    }
}
