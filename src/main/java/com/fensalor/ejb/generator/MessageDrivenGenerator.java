/*
 * Checks a message-driven bean class from the deployment model and reports each problem through
 * env.error. Checking continues after most failures, so one run can list several problems. The
 * listener type comes from the model's messaging type, or javax.jms.MessageListener when none is
 * set. Beans below major version 3 must implement MessageDrivenBean and the listener type and have
 * a public ejbCreate(). From version 3 on, a bean that does not implement the listener has each
 * listener method matched by checkEJBMethod.
 */
package com.fensalor.ejb.generator;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.MessageDrivenBeanModel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.ejb.MessageDrivenBean;
import javax.jms.MessageListener;

final class MessageDrivenGenerator extends EJBGenerator {

    MessageDrivenGenerator(Environment env, EJBModel model) {
        super(env, model);
    }

    @Override
    void verify() {
        // This runs only with assertions enabled; the cast to MessageDrivenBeanModel below relies
        // on the same condition.
        assert model.isMessageDriven();
        Class ejbClass = model.getEjbClass();
        String ejbClassName = ejbClass.getName();
        int mod = ejbClass.getModifiers();

        // Public class
        if (!Modifier.isPublic(mod)) {
            env.error(sm.get("ejbc.011", ejbClassName));
        }

        // Not abstract
        if (Modifier.isAbstract(mod)) {
            env.error(sm.get("ejbc.012", ejbClassName));
        }

        // Public default constructor
        try {
            // getConstructor() with no types finds only a public no-argument constructor, so a
            // non-public one is reported as well.
            ejbClass.getConstructor();
        } catch (NoSuchMethodException ex) {
            env.error(sm.get("ejbc.004", ejbClassName));
        }

        //获取ejb,message-drvien类型参数
        String messagingType = ((MessageDrivenBeanModel)model).getMessagingType();
        Class msgListenerType = null;
        if(messagingType == null)
        	msgListenerType = MessageListener.class;
        else {
	        try {
				msgListenerType = env.loadClass(messagingType);
			} catch (ClassNotFoundException e) {
				// Returns early because every later check needs the listener type; the message
				// names the bean class, not the messaging type.
				env.error(sm.get("CLASS_NOT_FOUND", ejbClassName));
				return;
			}
        }

        if (model.getMajorVersion() < 3) {
            // Implement MessageDrivenBean interface
            if (!MessageDrivenBean.class.isAssignableFrom(ejbClass)) {
                env.error(sm.get("ejbc.016", ejbClassName, MessageDrivenBean.class.getName()));
            }
            //message driven type must support the templated listener.
            if(!msgListenerType.isAssignableFrom(ejbClass)) {
                // Reuses key ejbc.016, with the listener type's name in place of
                // MessageDrivenBean.
                env.error(sm.get("ejbc.016", ejbClassName, msgListenerType.getName()));
            }

            // Create methods
            try {
                ejbClass.getMethod("ejbCreate");
            } catch (NoSuchMethodException ex) {
                env.error(sm.get("ejbc.020", ejbClassName));
            }
        }
        else if(!msgListenerType.isAssignableFrom(ejbClass)) {
        	// In ejb3, message driven changed greatly, message driven bean class
        	// need not implement any beans.

            // 验证EJB 方法
            for(Method method : msgListenerType.getMethods()) {
                // getMethods on an interface includes superinterface methods. A version 3 bean
                // that already implements the listener skips this loop.
                checkEJBMethod(ejbClass, method);
            }
        }
    }

    /**
     * 验证ejb方法，检查是否与接口方法匹配
     * @param ejbClass ejb 类
     * @param specMethod 接口方法
     */
    private void checkEJBMethod(Class ejbClass, Method specMethod) {

        Method ejbMethod;
        try {
            // Looks up a public method, possibly inherited, with exactly the listener method's
            // parameter types. If there is none, the error is reported and the remaining checks
            // are skipped.
            ejbMethod = ejbClass.getMethod(specMethod.getName(), specMethod.getParameterTypes());
        }
        catch (NoSuchMethodException ex) {
            env.error(sm.get("ejbc.006", new Object[] { specMethod.getName(), ejbClass.getName(),
                                                        specMethod.getName(),
                                                        specMethod.getDeclaringClass().getName() }));
            return;
        }

        int modifiers = ejbMethod.getModifiers();
        // An abstract method can reach this point because verify keeps going after reporting an
        // abstract class.
        if(!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || Modifier.isAbstract(modifiers)) {
            env.error("The EJB method " + ejbMethod.getName()
                      + " cannot be a static or abstract method.");
        }

        // Has same return type
        if (specMethod.getReturnType() != ejbMethod.getReturnType()) {
            // Return types are compared by identity, so a covariant subtype return is still
            // reported.
            env.error(sm.get("ejbc.005", new Object[] { specMethod.getName(), ejbClass.getName(),
                                                        specMethod.getReturnType().getName() }));
        }

        // 验证与接口方法匹配
        Class[] ejbThrows = ejbMethod.getExceptionTypes();
        Class[] specThrows = specMethod.getExceptionTypes();
    // Each checked exception the bean method declares must be assignable to some exception the
    // listener method declares; RuntimeException and Error subtypes are exempt. For example, if
    // the listener declares IOException, a bean method declaring FileNotFoundException passes, but
    // one declaring Exception is reported.
    EJBS:
        for (Class exceptType : ejbThrows) {
            if (!RuntimeException.class.isAssignableFrom(exceptType)
                    && !Error.class.isAssignableFrom(exceptType)) {
                for (Class specExceptType : specThrows) {
                    if (specExceptType.isAssignableFrom(exceptType)) {
                        continue EJBS;
                    }
                }
                // One error is reported per unmatched exception type, so a single method can
                // produce several.
                env.error(sm.get("ejbc.010",
                              new Object[] { ejbMethod.getName(), ejbClass.getName(),
                                             exceptType.getName(),
                                             specMethod.getName(),
                                             specMethod.getDeclaringClass().getName() }));
            }
        }
    }

    @Override
    void generate(int mode) {
    }
}
