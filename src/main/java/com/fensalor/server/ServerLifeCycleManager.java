package com.fensalor.server;

import com.fensalor.deploy.runtime.XmlUtil;
import com.fensalor.logging.Logger;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.Properties;

/**
 * Runs the lifecycle hooks of an application, read from its META-INF/fensalor-lifecycle.xml:
 * <pre>
 * &lt;fensalor-lifecycle&gt;
 *   &lt;lifecycle-module&gt;
 *     &lt;class-name&gt;com.acme.Startup&lt;/class-name&gt;
 *     &lt;startup-method&gt;start&lt;/startup-method&gt;   (optional, default "start")
 *     &lt;shutdown-method&gt;stop&lt;/shutdown-method&gt;    (optional, default "stop")
 *     &lt;property name="..." value="..."/&gt;*
 *   &lt;/lifecycle-module&gt;*
 * &lt;/fensalor-lifecycle&gt;
 * </pre>
 * start() creates each hook class with its public no-argument constructor and calls its startup
 * method after the modules have started; shutdown() calls the shutdown methods in reverse order
 * before the modules stop. A method taking a java.util.Properties gets the module's properties;
 * a hook without the method is skipped for that step.
 */
public class ServerLifeCycleManager {
    private static final Logger log = Logger.getLogger("server.lifecycle");

    /**
     * One lifecycle-module entry. Its instance stays null until start() creates it and is cleared
     * after its shutdown, so shutdown() only reaches hooks that were created.
     */
    private static class Hook {
        String className;
        String startupMethod = "start";
        String shutdownMethod = "stop";
        Properties properties = new Properties();
        Object instance;
    }

    private final DynamicClassLoader loader;
    private final List<Hook> hooks = Utils.newList();

    public ServerLifeCycleManager(URL lifecycleXml, DynamicClassLoader loader)
        throws IOException, ScanException {
        this.loader = loader;
        XmlReader in = XmlReader.open(lifecycleXml, XmlUtil.getDefaultResolver());
        try {
            in.takeStart("fensalor-lifecycle");
            while (in.atStart("lifecycle-module")) {
                in.takeStart("lifecycle-module");
                Hook hook = new Hook();
                hook.className = in.takeLeaf("class-name");
                // An absent element gives null and leaves the default method name.
                String s = in.peekLeaf("startup-method");
                if (s != null)
                    hook.startupMethod = s;
                if ((s = in.peekLeaf("shutdown-method")) != null)
                    hook.shutdownMethod = s;
                while (in.atStart("property")) {
                    in.takeStart("property");
                    // A repeated property name overwrites the earlier value.
                    hook.properties.setProperty(in.takeAttribute("name"), in.takeAttribute("value"));
                    in.takeEnd("property");
                }
                in.takeEnd("lifecycle-module");
                hooks.add(hook);
            }
            in.takeEnd("fensalor-lifecycle");
        } finally {
            in.close();
        }
    }

    /**
     * Creates the hooks and calls their startup methods in the order they are declared.
     */
    public void start() throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader orig = thread.getContextClassLoader();
        // Hooks are loaded and run with the application's loader as context class loader, so their
        // context-loader lookups find application classes. The original loader is restored even if
        // a hook throws.
        thread.setContextClassLoader(loader);
        try {
            for (Hook hook : hooks) {
                Class<?> c = loader.loadClass(hook.className);
                // A failure to load, construct or start a hook ends start(), and later hooks are
                // never created. Hooks already created keep their instances, so shutdown() still
                // stops them.
                hook.instance = c.getConstructor().newInstance();
                invoke(hook, hook.startupMethod);
            }
        } finally {
            thread.setContextClassLoader(orig);
        }
    }

    /**
     * Calls the shutdown methods of the started hooks in reverse order. A failing hook is logged
     * and the others still run.
     */
    public void shutdown() {
        Thread thread = Thread.currentThread();
        ClassLoader orig = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            for (int i = hooks.size() - 1; i >= 0; i--) {
                Hook hook = hooks.get(i);
                // This skips hooks that were never created and makes a repeated shutdown() do
                // nothing.
                if (hook.instance == null)
                    continue;
                try {
                    invoke(hook, hook.shutdownMethod);
                } catch (Exception ex) {
                    log.warning("Lifecycle hook " + hook.className + " failed to shut down", ex);
                }
                // The instance is cleared even when the shutdown method failed, so that method is
                // never called twice.
                hook.instance = null;
            }
        } finally {
            thread.setContextClassLoader(orig);
        }
    }

    private static void invoke(Hook hook, String methodName) throws Exception {
        Class<?> c = hook.instance.getClass();
        Method method;
        try {
            // The Properties form is preferred. The no-argument form is tried only when no public
            // method of that name takes Properties; if neither exists, the step is skipped
            // silently.
            method = c.getMethod(methodName, Properties.class);
            // Exceptions thrown by the hook arrive wrapped in InvocationTargetException and are
            // not taken for a missing method.
            method.invoke(hook.instance, hook.properties);
        } catch (NoSuchMethodException ex) {
            try {
                method = c.getMethod(methodName);
            } catch (NoSuchMethodException ex2) {
                return;
            }
            method.invoke(hook.instance);
        }
    }
}
