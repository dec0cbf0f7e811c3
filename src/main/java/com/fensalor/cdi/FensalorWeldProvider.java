/*
 * Gives CDI.current() a Weld subclass that, when the caller's bean manager cannot be determined,
 * falls back to the sole bean manager if exactly one deployment archive is registered, then to the
 * archive whose id starts with "root/", and otherwise to Weld's default handling. Each getCDI call
 * returns a new instance.
 */
package com.fensalor.cdi;

import com.fensalor.org.jboss.weld.Container;
import com.fensalor.org.jboss.weld.Weld;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import com.fensalor.org.jboss.weld.manager.BeanManagerImpl;

import javax.enterprise.inject.spi.CDI;
import javax.enterprise.inject.spi.CDIProvider;

public class FensalorWeldProvider implements CDIProvider {

   private class FensalorEnhancedWeld extends Weld {

       @Override
       protected BeanManagerImpl unsatisfiedBeanManager(String callerClassName) {

            // if there is only one bean manager, return it
            if (Container.instance().beanDeploymentArchives().values().size() == 1) {
                return Container.instance().beanDeploymentArchives().values().iterator().next();
            }

            // find the root bean manager
            for (BeanDeploymentArchive bda : Container.instance().beanDeploymentArchives().keySet()) {
                // The first matching archive in the key set's iteration order wins.
                if (bda.getId().startsWith("root/")) {
                    return Container.instance().beanDeploymentArchives().get(bda);
                }
            }
            return super.unsatisfiedBeanManager(callerClassName);
        }
    }
    @Override
    public CDI<Object> getCDI() {
        return new FensalorEnhancedWeld();
    }

}
