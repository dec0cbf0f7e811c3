package com.fensalor.ejb.generator;

import static com.fensalor.ejb.generator.GeneratorConstants.*;

import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPField;
import com.fensalor.ejb.persistence.CMPState;
import com.fensalor.ejb.persistence.CMRField;
import com.fensalor.util.asm.ClassAssembly;
import com.fensalor.util.asm.Label;
import com.fensalor.util.asm.MethodAssembly;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates the class holding the persistent state of a CMP 2.x entity bean, named by
 * EntityBeanModel.getCMPStateImpl(): a subclass of the bean class implementing CMPState. Each CMP
 * and CMR field gets a public state field and a byte flag field, each foreign key field a state
 * field, under the names BaseField gives them (AbstractSchema.populateRuntimeInformation looks them
 * up; CMR state holds the related Component or the CMRSet). A CMP getter asks the persistence
 * manager to load a field not loaded yet (F_NOTLOAD), a setter lets it check the instance's status
 * and marks the field F_MODIFIED; CMR accessors, ejbSelect methods and ejbQuery go to the
 * persistence manager. setEntityContext keeps the context for __CMP_getEntityContext.
 */
final class CMPStateGenerator {

    /**
     * Access flags with their class file values.
     */
    private static final int ACC_PUBLIC = 0x0001;
    private static final int ACC_PRIVATE = 0x0002;
    private static final int ACC_STATIC = 0x0008;
    private static final int ACC_FINAL = 0x0010;

    private static final String PM = "__CMP_pm";
    private static final String CTX = "__CMP_ctx";
    private static final String STATUS = "__CMP_status";
    private static final String SELECT = "__CMP_select_";

    private CMPStateGenerator() {}

    static void generate(Environment env, AbstractSchema schema) {
        Class<?> ejbClass = schema.ejbClass;
        String name = schema.model.getCMPStateImpl();
        ClassAssembly cw = new ClassAssembly(ACC_PUBLIC, name, ejbClass, new Class<?>[] { persistence_CMPState });
        // The bean class needs an accessible no-argument constructor; this one only calls it.
        cw.newMethod(ACC_PUBLIC, "<init>", "()V", null)
          .THIS().INVOKESPECIAL(ejbClass.getName(), "<init>", "()V").RETURN().end();
        cw.addField(ACC_PRIVATE, PM, persistence_PersistenceManager, null);
        cw.addField(ACC_PRIVATE, CTX, javax_ejb_EntityContext, null);
        cw.addField(ACC_PRIVATE, STATUS, int.class, null);

        // An overlapped foreign key field has the name of the CMP field it overlaps and shares its
        // state field, so the first type given for a name is kept.
        Map<String, Class<?>> state = new LinkedHashMap<String, Class<?>>();
        List<String> flags = new ArrayList<String>();
        // Only specified cmp-fields get a state field, a flag and accessors.
        for (CMPField f : schema.cmpFields) {
            if (f.specified) {
                state.put(f.getStateFieldName(), f.type);
                flags.add(f.getFlagFieldName());
            }
        }
        for (CMRField f : schema.cmrFields) {
            // A CMR state field is typed Object because it holds either the related Component or
            // the CMRSet.
            state.put(f.getStateFieldName(), java_lang_Object);
            flags.add(f.getFlagFieldName());
            if (f.fkey != null) {
                for (CMPField k : f.fkey.cmpFields) {
                    if (!state.containsKey(k.getStateFieldName()))
                        state.put(k.getStateFieldName(), k.type);
                }
            }
        }
        // Fields are declared in insertion order: CMP, then CMR, then foreign key fields not
        // already present.
        for (Map.Entry<String, Class<?>> e : state.entrySet())
            cw.addField(ACC_PUBLIC, e.getKey(), e.getValue(), null);
        for (String flag : flags)
            cw.addField(ACC_PUBLIC, flag, byte.class, null);

        genStateMethods(cw, name, ejbClass, state, flags);

        for (CMPField f : schema.cmpFields) {
            if (!f.specified)
                continue;
            if (f.getter != null)
                genCmpGetter(cw, name, f);
            if (f.setter != null)
                genCmpSetter(cw, name, f, isPrimaryKeyField(schema, f));
        }
        for (CMRField f : schema.cmrFields) {
            if (f.getter != null) {
                // The persistence manager's result is cast to the getter's declared return type.
                cw.newMethod(ACC_PUBLIC, f.getter.getName(), f.getter.getReturnType(), NO_ARGS, null)
                  .THIS().GETFIELD(name, PM, persistence_PersistenceManager).THIS().LDC(f.name)
                  .INVOKE(_PersistenceManager__getCmrField).CHECKCAST(f.getter.getReturnType())
                  .ARETURN().end();
            }
            if (f.setter != null) {
                // Only the setter's argument in slot 1 is passed on; setCmrField's result is
                // discarded.
                cw.newMethod(ACC_PUBLIC, f.setter.getName(), void.class, f.setter.getParameterTypes(), null)
                  .THIS().GETFIELD(name, PM, persistence_PersistenceManager).THIS().LDC(f.name).ALOAD(1)
                  .INVOKE(_PersistenceManager__setCmrField).POP().RETURN().end();
            }
        }
        genQueryMethods(cw, name, ejbClass);

        env.addClass(name, cw.end(), ejbClass, false);
    }

    /**
     * The comparison is by identity: f must be the same CMPField object that the primary key
     * lists.
     */
    private static boolean isPrimaryKeyField(AbstractSchema schema, CMPField f) {
        for (CMPField k : schema.pkey.cmpFields) {
            if (k == f)
                return true;
        }
        return false;
    }

    /** The CMPState methods and setEntityContext. */
    private static void genStateMethods(ClassAssembly cw, String name, Class<?> ejbClass,
                                        Map<String, Class<?>> state, List<String> flags) {
        cw.newMethod(ACC_PUBLIC, "__CMP_getPersistenceManager", persistence_PersistenceManager, NO_ARGS, null)
          .THIS().GETFIELD(name, PM, persistence_PersistenceManager).ARETURN().end();
        cw.newMethod(ACC_PUBLIC, "__CMP_setPersistenceManager", void.class,
                     new Class<?>[] { persistence_PersistenceManager }, null)
          .THIS().ALOAD(1).PUTFIELD(name, PM, persistence_PersistenceManager).RETURN().end();
        cw.newMethod(ACC_PUBLIC, "__CMP_getEntityContext", javax_ejb_EntityContext, NO_ARGS, null)
          .THIS().GETFIELD(name, CTX, javax_ejb_EntityContext).ARETURN().end();
        cw.newMethod(ACC_PUBLIC, "__CMP_getStatus", int.class, NO_ARGS, null)
          .THIS().GETFIELD(name, STATUS, int.class).XRETURN(int.class).end();
        cw.newMethod(ACC_PUBLIC, "__CMP_setStatus", void.class, new Class<?>[] { int.class }, null)
          .THIS().XLOAD(1, int.class).PUTFIELD(name, STATUS, int.class).RETURN().end();

        // A reset instance holds the default values and no persistent state to load, so its fields
        // count as loaded until ejbCreate stores it or ejbLoad sets the flags.
        MethodAssembly mw = cw.newMethod(ACC_PUBLIC, "__CMP_reset", void.class, NO_ARGS, null);
        for (Map.Entry<String, Class<?>> e : state.entrySet())
            mw.THIS().PUSH_DEFAULT(e.getValue()).PUTFIELD(name, e.getKey(), e.getValue());
        for (String flag : flags)
            mw.THIS().PUSH(CMPState.F_CLEAN).PUTFIELD(name, flag, byte.class);
        mw.RETURN().end();

        Class<?>[] ctxArg = { javax_ejb_EntityContext };
        // The context is stored before the bean's own setEntityContext runs, so
        // __CMP_getEntityContext already returns it during that call.
        mw = cw.newMethod(ACC_PUBLIC, "setEntityContext", void.class, ctxArg, null)
               .THIS().ALOAD(1).PUTFIELD(name, CTX, javax_ejb_EntityContext);
        try {
            // An abstract setEntityContext has no body that invokespecial could call, so it is
            // skipped.
            if (!Modifier.isAbstract(ejbClass.getMethod("setEntityContext", ctxArg).getModifiers()))
                mw.THIS().ALOAD(1).INVOKESPECIAL(ejbClass.getName(), "setEntityContext",
                                                 "(Ljavax/ejb/EntityContext;)V");
        } catch (NoSuchMethodException ex) {
            throw new NoSuchMethodError(ex.getMessage());   // an EntityBean has it
        }
        mw.RETURN().end();
    }

    private static void genCmpGetter(ClassAssembly cw, String name, CMPField f) {
        MethodAssembly mw = cw.newMethod(ACC_PUBLIC, f.getter.getName(), f.type, NO_ARGS, null);
        Label load = new Label();
        // A zero flag (not loaded) jumps to the load code at the end. Any other flag reads the
        // state field directly.
        mw.THIS().GETFIELD(name, f.getFlagFieldName(), byte.class).IFEQ(load);
        Label read = mw.label();
        // After getCmpField the code jumps back to read, so the value returned is always the state
        // field as read after the load.
        mw.THIS().GETFIELD(name, f.getStateFieldName(), f.type).XRETURN(f.type)
          .mark(load).THIS().GETFIELD(name, PM, persistence_PersistenceManager).THIS().LDC(f.name)
          .INVOKE(_PersistenceManager__getCmpField).GOTO(read).end();
    }

    private static void genCmpSetter(ClassAssembly cw, String name, CMPField f, boolean primaryKey) {
        // The persistence manager is called before the value is stored, so if its check throws,
        // the state field and the flag stay unchanged.
        cw.newMethod(ACC_PUBLIC, f.setter.getName(), void.class, new Class<?>[] { f.type }, null)
          .THIS().GETFIELD(name, PM, persistence_PersistenceManager).THIS().LDC(f.name)
          .INVOKE(primaryKey ? _PersistenceManager__setPrimaryKeyField : _PersistenceManager__setCmpField)
          .THIS().XLOAD(1, f.type).PUTFIELD(name, f.getStateFieldName(), f.type)
          .THIS().PUSH(CMPState.F_MODIFIED).PUTFIELD(name, f.getFlagFieldName(), byte.class)
          .RETURN().end();
    }

    /**
     * The abstract ejbSelect methods pass their Method (looked up once in the static initializer,
     * as the persistence manager registered it from the bean class) and arguments to ejbSelect;
     * an abstract ejbQuery(String, boolean, Class[], Object[]) goes to ejbQuery.
     */
    private static void genQueryMethods(ClassAssembly cw, String name, Class<?> ejbClass) {
        List<Method> selects = new ArrayList<Method>();
        // Only abstract methods are implemented. getMethods also lists inherited public ones.
        for (Method m : ejbClass.getMethods()) {
            if (!Modifier.isAbstract(m.getModifiers()))
                continue;
            if (m.getName().startsWith("ejbSelect")) {
                selects.add(m);
            } else if (m.getName().equals("ejbQuery")
                       && m.getReturnType() == _PersistenceManager__ejbQuery.getReturnType()
                       && Arrays.equals(m.getParameterTypes(), _PersistenceManager__ejbQuery.getParameterTypes())) {
                // The signature was matched exactly against PersistenceManager.ejbQuery because
                // the arguments are passed on slot by slot: the String in 1, the boolean in 2, the
                // Class[] in 3 and the Object[] in 4.
                cw.newMethod(ACC_PUBLIC, m.getName(), m.getReturnType(), m.getParameterTypes(),
                             m.getExceptionTypes())
                  .THIS().GETFIELD(name, PM, persistence_PersistenceManager)
                  .ALOAD(1).XLOAD(2, boolean.class).ALOAD(3).ALOAD(4)
                  .INVOKE(_PersistenceManager__ejbQuery).ARETURN().end();
            }
        }
        // Without ejbSelect methods the class gets no static initializer and no __CMP_select_
        // fields.
        if (selects.isEmpty())
            return;

        MethodAssembly clinit = cw.newMethod(ACC_STATIC, "<clinit>", "()V", null);
        // Field __CMP_select_i belongs to selects.get(i). getMethods has no fixed order, but each
        // field and the method reading it are generated in the same pass, so the indexes agree.
        for (int i = 0; i < selects.size(); i++) {
            Method m = selects.get(i);
            Class<?>[] params = m.getParameterTypes();
            cw.addField(ACC_PRIVATE | ACC_STATIC | ACC_FINAL, SELECT + i, java_lang_reflect_Method, null);
            clinit.LDC(ejbClass).LDC(m.getName()).PUSH(params.length).ANEWARRAY(java_lang_Class);
            for (int j = 0; j < params.length; j++)
                clinit.DUP().PUSH(j).LDC(params[j]).AASTORE();
            clinit.INVOKE(_Class__getMethod).PUTSTATIC(name, SELECT + i, java_lang_reflect_Method);

            MethodAssembly mw = cw.newMethod(ACC_PUBLIC, m.getName(), m.getReturnType(), params,
                                             m.getExceptionTypes());
            mw.THIS().GETFIELD(name, PM, persistence_PersistenceManager)
              .GETSTATIC(name, SELECT + i, java_lang_reflect_Method);
            // Arguments are passed as a boxed Object[]. The result is unboxed or cast back to the
            // declared return type.
            ClientDrivenGenerator.loadArgArray(mw, params);
            mw.INVOKE(_PersistenceManager__ejbSelect);
            ClientDrivenGenerator.returnValue(mw, m.getReturnType());
            mw.end();
        }
        clinit.RETURN().end();
    }
}
