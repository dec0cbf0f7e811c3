package com.fensalor.ejb.generator;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPException;
import com.fensalor.ejb.persistence.CMPExceptionListener;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.util.List;

/**
 * A root Environment holds settings and receives messages; generate makes a child bound to the
 * module's class loader, and the child forwards addClass, messages and settings to its parent.
 */
public class Environment
{
    /**
     * Definition for Server-Side generation
     */
    public final static int SERVER        = (1 << 0);

    /**
     * Definition for Client-Side generation
     */
    public final static int CLIENT        = (1 << 1);

    /**
     * Definition for Verify-Only mode
     */
    public final static int VERIFY = (1 << 2);

    private Environment env;
    private ClassLoader loader;
    
    public Environment() {}

    public Class addClass(String name, byte[] bytes, Class fromClass, boolean stub) {
        if (env != null) {
            return env.addClass(name, bytes, fromClass, stub);
        }
        // Only a child forwards to its parent; on the root this returns null.
        return null;
    }

    public void error(String message) {
        // Counted on the child created by generate, which decides whether generation goes ahead;
        // the message is also passed up.
        errors++;
        if (env != null) {
            env.error(message);
        }
    }

    public void warning(String message) {
        if (env != null) {
            env.warning(message);
        }
    }

    private Environment(Environment env, ClassLoader loader) {
        this.env    = env;
        this.loader = loader; 
        this.errors = 0;
    }

    public final Class loadClass(String name) throws ClassNotFoundException {
        // Only the child built by generate has a loader; on the root it is null.
        return loader.loadClass(name);
    }

    //----------------------------------------------------------------------
    // Here are all the configuration properties
    //----------------------------------------------------------------------
    
    private boolean cmp11Promotion = true;
    public boolean getCmp11Promotion() {
        if (env != null) {
            return env.getCmp11Promotion();
        }
        return cmp11Promotion;
    }
    public void setCmp11Promotion(boolean b) {
        // Settings always live on the root, so a child reads and writes its parent's values.
        if (env != null) {
            env.setCmp11Promotion(b);
        } else {
            cmp11Promotion = b;
        }
    }

    private boolean enablePassByReference = false;
    public boolean getEnablePassByReference() {
        if (env != null) {
            return env.getEnablePassByReference();
        }
        return enablePassByReference;
    }
    public void setEnablePassByReference(boolean b) {
        if (env != null) {
            env.setEnablePassByReference(b);
        } else {
            enablePassByReference = b;
        }
    }

    //----------------------------------------------------------------------
    /**
     * The number of errors.
     */
    private int errors;

    /**
     * Get the message from the resource bundle
     */
    private static StringManager sm = StringManager.getManager();

    /**
     * The main interface to the EJB generators. Generating code for an EJB
     * module involves multiple stages. It consists of:
     * 1> Scan each enterprise bean's classes.
     * 2> Verify the usage of the bean's classes.
     * 3> Generate the code for each enterprise bean.
     * @param module the enterprise bean module to be processed
     * @param mode specifies server-only, client-only, both or verify-only
     * @throws EJBGenException if the module has errors or an unexpected condition
     *         occurs during code generation.
     */
    public final void generate(EJBModule module, int mode) throws EJBGenException {
        Environment env = new Environment(this, module.getClassLoader());
        List<EJBGenerator> generators = Utils.newList();

        // scan all the EJB classes
        CMPExceptionListener listener = new CMPExceptionListener() {
            public void descriptionErrorOccurred(CMPException ex) { 
                // CMP description errors are counted rather than thrown, so all of them are
                // reported before the build stops.
                env.error(ex.getMessage()); 
            }
        };
        try {
            module.populateAbstractSchemas(listener, env.loader);
        } catch (ClassNotFoundException ex) {
            throw new EJBGenException(sm.get("CLASS_NOT_FOUND", ex.getMessage()));
        } catch (CMPException ex) {
            throw new EJBGenException(ex.getMessage());
        }

        // verify all the EJB classes
        if (env.errors == 0) {
            for (EJBModel model : module.getEjbList()) {
                EJBGenerator gen;
                if (model.isMessageDriven()) {
                    gen = new MessageDrivenGenerator(env, model);
                } else {
                    gen = new ClientDrivenGenerator(env, model);
                }
                gen.verify();
                generators.add(gen);
            }
        }

        if (env.errors == 1) throw new EJBGenException(sm.get("FOUND_1_ERROR"));
        if (env.errors > 1) throw new EJBGenException(sm.get("FOUND_ERRORS", new Integer(env.errors)));

        // generate all the EJB components
        if (mode != Environment.VERIFY) {
            // Done only when generating, after every bean has passed verification.
            checkCmp11Promotion(module);
            for (EJBGenerator gen : generators) {
                gen.generate(mode);
            }
        }
    }

    /**
     * Among CMP 1.x entity beans, when one bean class is assignable from another, both get
     * cmp11-promotion turned off.
     */
    private void checkCmp11Promotion(EJBModule module) {
        List<AbstractSchema> schemas = Utils.newList();
        for (EJBModel model : module.getEjbList()) {
            if (model instanceof EntityBeanModel) {
                AbstractSchema schema = ((EntityBeanModel)model).getAbstractSchema();
                if (schema != null && !schema.isCMP20) {
                    schemas.add(schema);
                }
            }
        }
        for (AbstractSchema s1 : schemas) {
            for (AbstractSchema s2 : schemas) {
                if (s1 != s2 && s1.ejbClass.isAssignableFrom(s2.ejbClass)) {
                    s1.model.setProperty("cmp11-promotion", "false");
                    s2.model.setProperty("cmp11-promotion", "false");
                }
            }
        }
    }
}
