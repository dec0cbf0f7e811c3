/*
 * Boots Weld in SE mode on one bean archive that lists five nested classes, with a
 * ResteasyCdiExtension instance as the only extension. It then reads the scope of the bean that
 * resolves for each class. boot, shutdown and the package-visible manager are static, so
 * CdiInjectorFactoryTest can reuse the same container. The bootstrap phases must run in the order
 * shown, because each phase builds on the one before it.
 */
package com.fensalor.rs;

import static org.junit.Assert.assertEquals;

import com.fensalor.cdi.bda.AbstractSimpleServiceRegistryBeanDeploymentArchive;
import com.fensalor.cdi.services.ResourceLoaderImpl;
import com.fensalor.org.jboss.weld.bootstrap.WeldBootstrap;
import com.fensalor.org.jboss.weld.bootstrap.api.Environments;
import com.fensalor.org.jboss.weld.bootstrap.api.ServiceRegistry;
import com.fensalor.org.jboss.weld.bootstrap.api.helpers.SimpleServiceRegistry;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import com.fensalor.org.jboss.weld.bootstrap.spi.BeansXml;
import com.fensalor.org.jboss.weld.bootstrap.spi.CDI11Deployment;
import com.fensalor.org.jboss.weld.bootstrap.spi.Metadata;
import com.fensalor.org.jboss.weld.ejb.spi.EjbDescriptor;
import com.fensalor.org.jboss.weld.resources.spi.ResourceLoader;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.Dependent;
import javax.enterprise.context.RequestScoped;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.Extension;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.ext.Provider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Boots Weld on one archive with the extension registered as the CDI integration registers it, and
 * checks the scopes that JAX-RS classes get.
 */
public class ResteasyCdiExtensionTest {
    @Path("hello")
    public static class HelloResource {
        @GET
        public String hello() {
            return "hello";
        }
    }

    @Path("own")
    @Dependent
    public static class OwnScopeResource {
    }

    @Provider
    public static class SomeProvider {
    }

    /**
     * A JAX-RS Application subclass, which is also expected to become application scoped.
     */
    public static class RestApplication extends Application {
    }

    public static class PlainBean {
    }

    private static WeldBootstrap bootstrap;
    /**
     * Assigned at the end of boot; read by scopeOf and by CdiInjectorFactoryTest's JNDI proxy.
     */
    static BeanManager manager;

    @BeforeClass
    public static void boot() {
        // Bean classes are passed as names, and Weld loads them through the ResourceLoader
        // registered on the archive.
        final List<String> classes = new ArrayList<String>();
        for (Class<?> c : Arrays.asList(HelloResource.class, OwnScopeResource.class, SomeProvider.class,
                                        RestApplication.class, PlainBean.class)) {
            classes.add(c.getName());
        }
        // A single archive with no nested archives, no beans.xml and no EJBs.
        final BeanDeploymentArchive bda = new AbstractSimpleServiceRegistryBeanDeploymentArchive("test") {
            public Collection<BeanDeploymentArchive> getBeanDeploymentArchives() {
                return Collections.emptyList();
            }

            public Collection<String> getBeanClasses() {
                return classes;
            }

            public BeansXml getBeansXml() {
                return null;
            }

            public Collection<EjbDescriptor<?>> getEjbs() {
                return Collections.emptyList();
            }
        };
        // The test's own class loader lets Weld load the names listed in getBeanClasses.
        bda.getServices().add(ResourceLoader.class, new ResourceLoaderImpl(ResteasyCdiExtensionTest.class.getClassLoader()));
        final ResteasyCdiExtension ext = new ResteasyCdiExtension();
        // The deployment-level registry is left empty; the archive carries the only service added
        // here.
        final SimpleServiceRegistry services = new SimpleServiceRegistry();
        CDI11Deployment deployment = new CDI11Deployment() {
            public Collection<BeanDeploymentArchive> getBeanDeploymentArchives() {
                return Collections.singletonList(bda);
            }

            // Every class maps to the one archive, whether Weld loads it or looks it up.
            public BeanDeploymentArchive loadBeanDeploymentArchive(Class<?> beanClass) {
                return bda;
            }

            public BeanDeploymentArchive getBeanDeploymentArchive(Class<?> beanClass) {
                return bda;
            }

            public ServiceRegistry getServices() {
                return services;
            }

            public Iterable<Metadata<Extension>> getExtensions() {
                // The extension is passed as an instance rather than found by service loading.
                return Collections.<Metadata<Extension>>singletonList(new Metadata<Extension>() {
                    public Extension getValue() {
                        return ext;
                    }

                    public String getLocation() {
                        return "";
                    }
                });
            }
        };
        bootstrap = new WeldBootstrap();
        // Extensions start before the container, so the extension can observe the events fired
        // during deployment.
        bootstrap.startExtensions(deployment.getExtensions());
        bootstrap.startContainer(Environments.SE, deployment);
        bootstrap.startInitialization();
        bootstrap.deployBeans();
        bootstrap.validateBeans();
        bootstrap.endInitialization();
        // Taken only after endInitialization, so the scopes read later are the final ones.
        manager = bootstrap.getManager(bda);
    }

    @AfterClass
    public static void shutdown() {
        bootstrap.shutdown();
    }

    /**
     * Collects the beans whose types include the class, and resolve picks one; resolve returns
     * null when the set is empty and throws when the set is ambiguous.
     */
    private static Class<? extends Annotation> scopeOf(Class<?> c) {
        return manager.resolve(manager.getBeans(c)).getScope();
    }

    @Test
    public void resourcesLiveForARequest() {
        assertEquals(RequestScoped.class, scopeOf(HelloResource.class));
    }

    @Test
    public void providersAndApplicationsLiveForTheApplication() {
        assertEquals(ApplicationScoped.class, scopeOf(SomeProvider.class));
        assertEquals(ApplicationScoped.class, scopeOf(RestApplication.class));
    }

    @Test
    public void declaredScopesAndOtherBeansAreLeftAlone() {
        // Both stay @Dependent: one declares that scope itself, and the other is not a JAX-RS
        // class.
        assertEquals(Dependent.class, scopeOf(OwnScopeResource.class));
        assertEquals(Dependent.class, scopeOf(PlainBean.class));
    }
}
