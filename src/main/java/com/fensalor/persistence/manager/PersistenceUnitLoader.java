/*
 * The create methods pick the loader implementation: PersistenceUnitLoaderImpl when the
 * javax.persistence API class is available, otherwise this base class. The base methods do
 * nothing, return null, or return an empty collection, so callers can make the same calls whether
 * or not JPA is present.
 */
package com.fensalor.persistence.manager;

import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.persistence.PersistenceException;

public class PersistenceUnitLoader {
  /**
   * Checked once, when the class is initialized.
   */
  private static final boolean ejb3_supported 
    = Utils.classAvailable("javax.persistence.EntityManager");
  protected Logger logger;

  public static PersistenceUnitLoader create(ClassLoader loader) {
    return create(loader, null);
  }

  public static PersistenceUnitLoader create(ClassLoader loader, Logger logger) {
    if (ejb3_supported)
      return new PersistenceUnitLoaderImpl(loader, logger);
    return new PersistenceUnitLoader(logger);
  }

  protected PersistenceUnitLoader(Logger logger) {
    // Without a logger, one named after the runtime class is used, so a subclass logs under its
    // own name.
    if (logger == null)
      this.logger = Logger.getLogger(getClass().getName());
    else
      this.logger = logger;
  }

  public void addPersistenceUnitRoot(File root)
    throws IOException, ScanException 
  {
    // NOP
  }

  public PersistenceUnit getPersistenceUnit(String unitName) {
    return null;
  }

  public Collection<PersistenceUnit> getPersistenceUnits() {
    return Utils.emptyList();
  }

  public EntityManagerFactoryImpl getEntityManagerFactory(String unitName)
    throws PersistenceException 
  {
    return null;
  }

  public void close() {
  }
}
