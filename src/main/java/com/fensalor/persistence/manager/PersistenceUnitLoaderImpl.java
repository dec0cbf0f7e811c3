/*
 * Scans roots for META-INF/persistence.xml, parses each persistence-unit into a PersistenceUnit
 * keyed by name, and builds each unit's entity manager factory on first request, then caches it.
 * The provider comes from the unit's provider element, then a system property, then the first line
 * of a service file. All factories share one connection pool and connection manager, both created
 * with the first factory, and close destroys the factories and stops the pool. The public methods
 * synchronize on the loader, which guards the maps and the shared pool.
 */
package com.fensalor.persistence.manager;

import com.fensalor.connector.cxmgr.ConnectionManagerImpl;
import com.fensalor.connector.cxmgr.ConnectionPool;
import com.fensalor.connector.cxmgr.ConnectionPoolFactory;
import com.fensalor.deploy.runtime.XmlUtil;
import com.fensalor.logging.Logger;
import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;
import com.fensalor.util.FileUtil;
import com.fensalor.util.JarURLStreamHandler;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.persistence.spi.PersistenceProvider;

public class PersistenceUnitLoaderImpl extends PersistenceUnitLoader {
  private ClassLoader classLoader;
  private Set<URL> loadedRoots;
  private Map<String, PersistenceUnit> persistenceUnits;
  private Map<String, EntityManagerFactoryImpl> entityManagerFactories;
  private ConnectionPool cxPool;
  private ConnectionManagerImpl cxManager;

  PersistenceUnitLoaderImpl(ClassLoader classLoader, Logger logger) {
    super(logger);
    this.classLoader = classLoader;
    loadedRoots = new HashSet<URL>();
    persistenceUnits = new HashMap<String, PersistenceUnit>();
    entityManagerFactories = new HashMap<String, EntityManagerFactoryImpl>();
  }

  public synchronized void addPersistenceUnitRoot(File root) 
    throws IOException, ScanException 
  {
    // When the persistence-load VM option is off, no unit is loaded.
    if (!VMOptions.isPersistenceLoad())
      return;
    URL base = root.toURL();
    if (!root.isDirectory()) {
      // An archive root is wrapped in a jar: URL ending in "!/" so that persistence.xml resolves
      // inside the archive. For example, file:/app/a.jar gives
      // jar:file:/app/a.jar!/META-INF/persistence.xml.
      base = new URL("jar", null, -1, base.toString() + "!/",
                     new JarURLStreamHandler());
    }
    URL xmlurl = new URL(base, "META-INF/persistence.xml");
    if (!FileUtil.exists(xmlurl))
      return;
    // This check comes after the existence test, so a root without persistence.xml is not recorded
    // and is probed again on each call. A root that is added twice is parsed only once.
    if (loadedRoots.contains(base))
      return;
    loadedRoots.add(base);
    XmlReader in = XmlReader.open(xmlurl, XmlUtil.getDefaultResolver());
    try {
      in.takeStart("persistence");
      String schemaVersion = in.takeAttribute("version");
      while (in.atStart("persistence-unit")) {
        PersistenceUnit unit = new PersistenceUnit(root, classLoader);
        unit.readXml(in);
        // The version attribute of the persistence element is applied to every unit in the file.
        unit.setPersistenceXMLSchemaVersion(schemaVersion);
        // The first unit with a given name wins, even across files. Later duplicates are logged
        // and dropped, and the loop still advances because readXml has already consumed the
        // element.
        if (persistenceUnits.containsKey(unit.getPersistenceUnitName())) {
          logger.warning("Duplicate persistence unit name",
                         new ScanException("Duplicate persistence unit name '" +
                                           unit.getPersistenceUnitName() +
                                           "' found in the application.", 
                                           in.getLocator()));
          continue;
        }
        persistenceUnits.put(unit.getPersistenceUnitName(), unit);
      }
      in.takeEnd("persistence");
    }
    finally {
      // The reader is closed even when parsing fails. Units stored before the failure stay, and
      // the root stays recorded, so it is not read again.
      in.close();
    }
  }

  public synchronized PersistenceUnit getPersistenceUnit(String unitName) {
    return persistenceUnits.get(unitName);
  }

  public synchronized Collection<PersistenceUnit> getPersistenceUnits() {
    // Returns a live view of the map's values.
    return persistenceUnits.values();
  }

  public synchronized EntityManagerFactoryImpl getEntityManagerFactory(String unitName) 
    throws PersistenceException 
  {
    // A null or empty name is allowed only when exactly one unit is loaded; with zero or two units
    // it throws.
    if (unitName == null || unitName.length() == 0) {
      if (persistenceUnits.size() != 1)
        throw new PersistenceException("Persistence unit name must be specified.");
      unitName = persistenceUnits.keySet().iterator().next();
    }

    EntityManagerFactoryImpl factory = entityManagerFactories.get(unitName);
    if (factory != null)
      return factory;
    PersistenceUnit unit = persistenceUnits.get(unitName);
    // An unknown name returns null instead of throwing, and nothing is cached for it.
    if (unit == null)
      return null;
    factory = createEntityManagerFactory(unit);
    entityManagerFactories.put(unitName, factory);
    return factory;
  }

  public synchronized void close() {
    // A failing destroy is swallowed, so the remaining factories are still destroyed. loadedRoots
    // is not cleared, so roots read before close are skipped if they are added again.
    for (EntityManagerFactoryImpl factory : entityManagerFactories.values()) {
      try {
        factory.destroy();
      }
      catch (Throwable ex) {
      }
    }
    persistenceUnits.clear();
    entityManagerFactories.clear();

    // The pool and the manager are created together, so testing one covers both.
    if (cxManager != null) {
      cxPool.stop();
      cxPool = null;
      cxManager = null;
    }
  }

  // Implementation

  private static String providerKey = "javax.persistence.spi.PersistenceProvider";

  private EntityManagerFactoryImpl createEntityManagerFactory(PersistenceUnit unit)
    throws PersistenceException 
  {
    ClassLoader loader = unit.getClassLoader();
    String providerClassName = unit.getPersistenceProviderClassName();
    if (providerClassName != null)
      return createFactory(providerClassName, unit);

    try {
      // The system property is consulted only when the unit names no provider. If a security
      // manager denies access to it, the search falls through to the service file.
      String systemProp = System.getProperty(providerKey);
      if (systemProp != null)
        return createFactory(systemProp, unit);
    }
    catch (SecurityException ex) {
      // ignore
    }

    String serviceId = "META-INF/services/" + providerKey;
    InputStream is = null;
    try {
      // With no unit class loader, the system class loader is searched. Only the first line is
      // read, and read errors are ignored, which ends in the "Cannot find default persistence
      // provider" exception.
      if (loader == null)
        is = ClassLoader.getSystemResourceAsStream(serviceId);
      else
        is = loader.getResourceAsStream(serviceId);
      if (is != null) {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        providerClassName = rd.readLine();
        rd.close();
      }
    }
    catch (Exception ex) {
      // ignore
    }
    finally {
      if (is != null) {
        try {
          is.close();
        }
        catch (IOException ex) {
        }
      }
    }

    if (providerClassName == null || providerClassName.length() == 0)
      throw new PersistenceException("Cannot find default persistence provider");
    return createFactory(providerClassName, unit);
  }

  private EntityManagerFactoryImpl createFactory(String className, PersistenceUnit unit) 
    throws PersistenceException 
  {
    ClassLoader loader = unit.getClassLoader();
    PersistenceProvider provider;
    try {
      Class spiClass;
      // Loading through the unit's class loader lets the provider come from the application's
      // class path.
      if (loader == null)
        spiClass = Class.forName(className);
      else
        spiClass = loader.loadClass(className);
      provider = (PersistenceProvider)spiClass.newInstance();
    }
    catch (ClassNotFoundException ex) {
      throw new PersistenceException("Persistence provider " + className + " not found");
    }
    catch (Exception ex) {
      // Any other failure, including a class that is not a PersistenceProvider, is reported as
      // "cannot be instantiated".
      throw new PersistenceException("Persistence provider " + className + " cannot be instantiated");
    }

    // The provider is recognized by class-name prefix, and matching properties are added to the
    // unit before the factory is created, so the getProperties map passed below includes them.
    // Other providers get no extra properties.
    if (className.startsWith("oracle.toplink.essentials")) {             // toplink
      unit.setProperty("toplink.server.platform.class.name",
                       "com.fensalor.persistence.toplink.FensalorServerPlatform");
    }
    else if (className.startsWith("org.hibernate")) {                 // hibernate
      unit.setProperty("hibernate.transaction.manager_lookup_class",
                       "com.fensalor.persistence.hibernate.FensalorTransactionManagerLookup");
      unit.setProperty("hibernate.transaction.jta.platform",
                       "com.fensalor.persistence.hibernate.FensalorAppServerJtaPlatform");
    }
    else if(className.startsWith("org.eclipse")) {                       // eclipselink
      unit.setProperty("eclipselink.server.platform.class.name",
                       "com.fensalor.persistence.eclipselink.FensalorServerPlatform");
    }
    EntityManagerFactory factory = 
      provider.createContainerEntityManagerFactory(unit, unit.getProperties());

    if (cxManager == null) {
      // The pool is created with the first factory and reused by every later unit of this loader.
      cxPool = ConnectionPoolFactory.createConnectionPool("Persistence", false);
      cxPool.setPoolSize(0, 0, Integer.MAX_VALUE, 0);
      cxPool.setWaitTime(0, Integer.MAX_VALUE);
      cxPool.start();

      cxManager = new ConnectionManagerImpl();
      cxManager.setConnectionPool(cxPool);
      cxManager.setTransactionSupportLevel("LocalTransaction");
    }

    ManagedEntityManagerFactory managedFactory; 
    // Each unit gets its own ManagedEntityManagerFactory over the shared connection manager; the
    // identity equality in that class keeps the pooled entity managers of different units apart.
    managedFactory = new ManagedEntityManagerFactory(factory, unit, cxManager,
                                                     Config.getTransactionManager());

    return new EntityManagerFactoryImpl(managedFactory);
  }
}
