/*
 * Base for the per-bean generators that Environment.generate creates; it calls verify on each one
 * first and calls generate only when no errors were found and the mode is not VERIFY.
 */
package com.fensalor.ejb.generator;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.util.StringManager;

/**
 * This is the base class of all EJB generators.
 */
abstract class EJBGenerator
{
    protected Environment env;
    protected EJBModel    model;
    protected static StringManager sm = StringManager.getManager();

    EJBGenerator(Environment env, EJBModel model) {
        this.env   = env;
        this.model = model;
    }

    abstract void verify() throws EJBGenException;

    abstract void generate(int mode) throws EJBGenException;

}
