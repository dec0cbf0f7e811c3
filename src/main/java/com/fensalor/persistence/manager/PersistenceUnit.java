/*
 * Holds the settings of one persistence-unit element from persistence.xml and hands them to a JPA
 * provider as a PersistenceUnitInfo. readXml fills the fields and mirrors most of them into
 * properties under javax.persistence keys, and the loader passes these properties to the provider
 * together with the unit. Data sources are resolved through JNDI on first request and cached, with
 * a fallback to the EJB service's default name. Registering class transformers needs a
 * DynamicClassLoader, and temporary class loaders need a DynamicClassLoader or a
 * ServletClassLoader.
 */
package com.fensalor.persistence.manager;

import com.fensalor.ejb.EJBService;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.web.container.ServletClassLoader;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.IllegalClassFormatException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.SharedCacheMode;
import javax.persistence.ValidationMode;
import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.sql.DataSource;

public class PersistenceUnit implements PersistenceUnitInfo {
  private File rootFile;
  private ClassLoader classLoader;

  private String persistenceXMLSchemaVersion;
  private String unitName;
  private String providerName;
  private String validationMode;
  private String sharedCacheMode;
  private PersistenceUnitTransactionType transactionType;
  private String jtaDataSourceName;
  private DataSource jtaDataSource;
  private String nonjtaDataSourceName;
  private DataSource nonjtaDataSource;
  private List<String> mappingFileNames;
  private List<URL> jarFileUrls;
  private List<String> managedClassNames;
  private boolean excludeUnlistedClasses;
  private Properties properties;

  public PersistenceUnit(File rootFile, ClassLoader classLoader) {
    this.rootFile = rootFile;
    this.classLoader = classLoader;

    mappingFileNames = new ArrayList<String>();
    jarFileUrls = new ArrayList<URL>();
    managedClassNames = new ArrayList<String>();
    properties = new Properties();
  }

  public String getPersistenceUnitName() {
    return unitName;
  }

  public String getPersistenceProviderClassName() {
    return providerName;
  }

  public PersistenceUnitTransactionType getTransactionType() {
    return transactionType;
  }

  public String getJtaDataSourceName() {
    return jtaDataSourceName;
  }

  public DataSource getJtaDataSource() {
    // Only a JTA unit gets a JTA data source. Before readXml has run, transactionType is null, so
    // this also returns null.
    if (getTransactionType() != PersistenceUnitTransactionType.JTA)
      return null;
    if (jtaDataSource == null) {
      String dsName = jtaDataSourceName;
      if (dsName == null || dsName.length() == 0)
        dsName = getDefaultDatasourceName();
      // A failed lookup stores null, so the next call tries the lookup again.
      jtaDataSource = lookup(dsName);
    }
    return jtaDataSource;
  }

  public void setJtaDataSource(DataSource ds) {
    jtaDataSource = ds;
  }

  public String getNonJtaDataSourceName() {
    return nonjtaDataSourceName;
  }

  public DataSource getNonJtaDataSource() {
    if (nonjtaDataSource == null) {
      String dsName;
      // The fallback order is the non-JTA name, then the JTA name, then the default. For example,
      // a unit with only jta-data-source "jdbc/app" looks up "jdbc/app" here too.
      if (nonjtaDataSourceName != null && nonjtaDataSourceName.length() != 0)
        dsName = nonjtaDataSourceName;
      else if (jtaDataSourceName != null && jtaDataSourceName.length() != 0)
        dsName = jtaDataSourceName;
      else
        dsName = getDefaultDatasourceName();
      nonjtaDataSource = lookup(dsName);
    }
    return nonjtaDataSource;
  }

  public void setNonJtaDataSource(DataSource ds) {
    nonjtaDataSource = ds;
  }

  /**
   * Returns null when no EJB service instance exists.
   */
  private static String getDefaultDatasourceName() {
    EJBService ejbsvc = EJBService.getInstance();
    if (ejbsvc != null)
      return ejbsvc.getDefaultEntityPersistenceDataSource();
    return null;
  }

  private static DataSource lookup(String name) {
    try {
      Context nctx = new InitialContext();
      try {
        // First tries the name relative to the component environment, for example "jdbc/app"
        // becomes "java:comp/env/jdbc/app", then the name as given. If both lookups fail, or the
        // InitialContext cannot be created, the result is null.
        return (DataSource)nctx.lookup("java:comp/env/" + name);
      }
      catch (NamingException ex) {
        return (DataSource)nctx.lookup(name);
      }
    }
    catch (NamingException ex) {
      return null;
    }
  }

  public List<String> getMappingFileNames() {
    // Returns the live list, so callers that change it change the unit.
    return mappingFileNames;
  }

  public List<URL> getJarFileUrls() {
    return jarFileUrls;
  }

  public URL getPersistenceUnitRootUrl() {
    try {
      return rootFile.toURL();
    }
    catch (MalformedURLException ex) {
      // A MalformedURLException from the root file is turned into an InternalError instead of a
      // checked exception.
      throw new InternalError();
    }
  }

  public List<String> getManagedClassNames() {
    return managedClassNames;
  }

  public boolean excludeUnlistedClasses() {
    return excludeUnlistedClasses;
  }

  public Properties getProperties() {
    return properties;
  }

  public void setProperty(String name, String value) {
    // The loader uses this to add provider-specific settings before it creates the provider
    // factory.
    properties.setProperty(name, value);
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public void addTransformer(final ClassTransformer xformer) {
    // Adapt the JPA transformer to the class loader's own transformer interface
    if (classLoader instanceof DynamicClassLoader) {
      com.fensalor.util.ClassTransformer wrapper = new com.fensalor.util.ClassTransformer() {
        public byte[] transform(ClassLoader loader, String className,
                                Class<?> classBeingRedefined,
                                ProtectionDomain protectionDomain,
                                byte[] classfileBuffer) {
          try {
            return xformer.transform(loader, className, classBeingRedefined, 
                                     protectionDomain, classfileBuffer);
          }
          catch (IllegalClassFormatException ex) {
            // The wrapper's transform declares no checked exceptions, so the JPA exception is
            // rethrown as ClassFormatError with the original kept as its cause.
            ClassFormatError ex2 = new ClassFormatError(ex.getMessage());
            ex2.initCause(ex);
            throw ex2;
          }
        }
      };
      ((DynamicClassLoader)classLoader).addTransformer(wrapper);
    }
  }

  public ClassLoader getNewTempClassLoader() {
    DynamicClassLoader res = null;
    // Builds a separate DynamicClassLoader over a copy of the class loader's contents, using the
    // delegate's classes loader for a servlet loader. Any loader that is neither type fails the
    // cast.
    if(classLoader instanceof ServletClassLoader)
        res = new DynamicClassLoader(((ServletClassLoader)classLoader).getDelegate().getClassesLoader().copy());
    else
        res = new DynamicClassLoader(((DynamicClassLoader)classLoader).copy());
    
     return res;
  }

  public void readXml(XmlReader in) throws IOException, ScanException {
    in.takeStart("persistence-unit");
    unitName = in.takeAttribute("name");
    String tranType = in.peekAttribute("transaction-type");
    // A missing transaction-type defaults to JTA. The comparison ignores case, so "jta" is
    // accepted, and any other value throws a ScanException with the reader's location.
    if (tranType == null || tranType.equalsIgnoreCase("JTA")) {
      transactionType = PersistenceUnitTransactionType.JTA;
      properties.setProperty("javax.persistence.transactionType", "JTA");
    }
    else if (tranType.equalsIgnoreCase("RESOURCE_LOCAL")) {
      transactionType = PersistenceUnitTransactionType.RESOURCE_LOCAL;
      properties.setProperty("javax.persistence.transactionType", "RESOURCE_LOCAL");
    }
    else {
      throw new ScanException("Unknown transaction type: " + tranType, in.getLocator());
    }

    URL rootUrl; 
    // jar-file entries resolve against the root directory, or against the directory holding an
    // archive root. For example, root /app/lib/model.jar with jar-file "other.jar" gives
    // file:/app/lib/other.jar.
    if (rootFile.isDirectory())
      rootUrl = rootFile.toURL();
    else
      rootUrl = rootFile.getParentFile().toURL();

    // Child elements may come in any order and may repeat. The loop stops at the first element it
    // does not recognize, and then the closing persistence-unit tag is expected.
    for (;;) {
      if (in.atStart("description")) {
        in.takeLeaf("description");
        continue;
      }
      if (in.atStart("provider")) {
        providerName = in.takeLeaf("provider");
        properties.setProperty("javax.persistence.provider", providerName);
        continue;
      }
      if (in.atStart("jta-data-source")) {
        jtaDataSourceName = in.takeLeaf("jta-data-source");
        properties.setProperty("javax.persistence.jtaDataSource", jtaDataSourceName);
        continue;
      }
      if (in.atStart("non-jta-data-source")) {
        nonjtaDataSourceName = in.takeLeaf("non-jta-data-source");
        properties.setProperty("javax.persistence.nonJtaDataSource", nonjtaDataSourceName);
        continue;
      }
      if (in.atStart("mapping-file")) {
        mappingFileNames.add(in.takeLeaf("mapping-file"));
        continue;
      }
      if (in.atStart("jar-file")) {
        String jarfile = in.takeLeaf("jar-file");
        // A "classpath:" prefix is stripped, so "classpath:lib/a.jar" resolves as "lib/a.jar"
        // against the root URL.
        if (jarfile.startsWith("classpath:"))
          jarfile = jarfile.substring("classpath:".length());
        jarFileUrls.add(new URL(rootUrl, jarfile));
        continue;
      }
      if (in.atStart("class")) {
        managedClassNames.add(in.takeLeaf("class"));
        continue;
      }
      if (in.atStart("exclude-unlisted-classes")) {
        excludeUnlistedClasses = in.takeBoolean("exclude-unlisted-classes");
        continue;
      }
      if (in.atStart("validation-mode")) {
        validationMode = in.takeLeaf("validation-mode");
        properties.setProperty("javax.persistence.validation.mode", validationMode);
        continue;
      }
      if (in.atStart("shared-cache-mode")) {
        sharedCacheMode = in.takeLeaf("shared-cache-mode");
        properties.setProperty("javax.persistence.sharedCache.mode", sharedCacheMode);
        continue;
      }

      if (in.atStart("properties")) {
        in.takeStart("properties");
        // Each property needs name and value attributes. Later entries overwrite earlier ones, so
        // explicit properties and javax.persistence values set from elements override each other,
        // and whichever comes later in the file wins.
        while (in.atStart("property")) {
          in.takeStart("property");
          String name = in.takeAttribute("name");
          String value = in.takeAttribute("value");
          in.takeEnd("property");
          properties.setProperty(name, value);
        }
        in.takeEnd("properties");
        continue;
      }

      break;
    }

    in.takeEnd("persistence-unit");
  }

  public String getPersistenceXMLSchemaVersion() {
    return persistenceXMLSchemaVersion;
  }

  public void setPersistenceXMLSchemaVersion(String persistenceXMLSchemaVersion) {
    this.persistenceXMLSchemaVersion = persistenceXMLSchemaVersion;
  }

  public SharedCacheMode getSharedCacheMode() {
    // Parsed on each call. The value is trimmed and upper-cased, so " enable_selective " gives
    // ENABLE_SELECTIVE, and an unknown value makes Enum.valueOf throw IllegalArgumentException.
    if (sharedCacheMode != null)
      return Enum.valueOf(SharedCacheMode.class, sharedCacheMode.trim().toUpperCase());
    return null;
  }

  public ValidationMode getValidationMode() {
    if (validationMode != null)
      return Enum.valueOf(ValidationMode.class, validationMode.trim().toUpperCase());
    return null;
  }
}
