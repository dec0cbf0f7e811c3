/*
 * Maps a persistence context type onto one of two shared ConnectionRequestInfo instances, which
 * ManagedEntityManagerFactory passes to the connection manager and reads back in
 * createManagedConnection. Because equals is not overridden, these requests compare by identity,
 * so the two singletons keep requests for the same type equal.
 */
package com.fensalor.persistence.manager;

import javax.persistence.PersistenceContextType;
import javax.resource.spi.ConnectionRequestInfo;

class PersistenceContextRequestInfo implements ConnectionRequestInfo {
  private PersistenceContextType type;

  private static final PersistenceContextRequestInfo TRANSACTION_REQUEST_INFO;
  private static final PersistenceContextRequestInfo EXTENDED_REQUEST_INFO;

  static {
    TRANSACTION_REQUEST_INFO = new PersistenceContextRequestInfo(PersistenceContextType.TRANSACTION);
    EXTENDED_REQUEST_INFO = new PersistenceContextRequestInfo(PersistenceContextType.EXTENDED);
  }

  private PersistenceContextRequestInfo(PersistenceContextType type) {
    this.type = type;
  }

  public static PersistenceContextRequestInfo create(PersistenceContextType type) {
    // A null type is treated as TRANSACTION.
    if (type == null || type == PersistenceContextType.TRANSACTION)
      return TRANSACTION_REQUEST_INFO;
    return EXTENDED_REQUEST_INFO;
  }

  public PersistenceContextType getPersistenceContextType() {
    return type;
  }
}
