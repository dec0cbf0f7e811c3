/*
 * Finds which loader in a chain has already loaded a named class and describes it as a ClassDesc.
 * findClass walks from the given or context loader toward the root, calling the protected
 * findLoadedClass reflectively so nothing gets loaded; makeClassDesc resolves the class file
 * location, defining loader and identity hash.
 */
package com.fensalor.util;

import com.fensalor.web.container.ReloadableClassLoader;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * @description contains method find which ClassLoader load the class
 */

public class ClassLoaderUtil {

    public static ClassDesc findClass(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return findClass(className, loader);
    }

    public static ClassDesc findClass(String className, ClassLoader loader) {
        if(loader==null) return null;
        Class c = null;
        // A loader without a parent ends the walk unasked, so a class known only to the chain's
        // root yields null.
        while(loader.getParent() != null) {
            try {
                Method method = null;
                Class clazz = loader.getClass();

                // findLoadedClass is protected, so the search climbs the loader's class hierarchy
                // to a class declaring it.
                while (!Object.class.getName().equals(clazz.getName())) {
                    try {
                        method = clazz.getDeclaredMethod("findLoadedClass", String.class);
                    } catch (Exception e) {
                        clazz = clazz.getSuperclass();
                        continue;
                    }
                    break;
                }
                if (method == null) {
                    continue;
                }
                method.setAccessible(true);
                if ((c = (Class) method.invoke(loader, className)) == null) {
                    loader = loader.getParent();
                } else {
                    break;
                }
            }catch(Exception e){
                // Any reflective failure, including a refused setAccessible, moves on to the
                // parent.
                loader = loader.getParent();
            }
        }
        if(c == null)  {
            return null;
        }else {
            return makeClassDesc(c);
        }
    }

    private static ClassDesc makeClassDesc(Class clazz) {
        ClassDesc desc = new ClassDesc();
        desc.setTargetClass(clazz.getName());
        String resourceName = clazz.getName().replace('.', '/');
        resourceName = resourceName + ".class";
        URL url = null;
        if (clazz.getClassLoader() == null) {
            url = ClassLoader.getSystemResource(resourceName);
        }else {
            url = clazz.getClassLoader().getResource(resourceName);
        }
        try {
            // For jar:file:/lib/x.jar!/p/C.class, getFile is file:/lib/x.jar!/p/C.class and the
            // URL becomes file:/lib/x.jar.
            if (url != null && url.getFile().indexOf('!') > 0) {
                url = new URL(url.getFile().substring(0, url.getFile().indexOf('!')));
            }
        } catch (MalformedURLException ignore) {
        }
        desc.setPosition(url);
        // A loaderless class is attributed to the system loader when its resource was found, else
        // named "null" with identity 0.
        ClassLoader loader = clazz.getClassLoader() == null ? (url == null ? null : ClassLoader.getSystemClassLoader())
                : clazz.getClassLoader();
        desc.setClassLoader(loader == null ? "null" : loader.getClass().getName());
        String root = null;
        if(loader!=null&&loader instanceof ReloadableClassLoader) {
            root = ((ReloadableClassLoader)loader).getContextRoot();
        }
        desc.setContentRoot(root);
        int hashCode = System.identityHashCode(loader);
        desc.setClassLoaderIdentifyHashCode(hashCode);
        return desc;
    }

    /**
     * Checks only the ancestors of loader, comparing each one's hashCode with the given value.
     */
    public static boolean isChild(int hashCode, ClassLoader loader) {
        ClassLoader parent = loader.getParent();
        while(parent!=null) {
            if(parent.hashCode()==hashCode) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }
}
