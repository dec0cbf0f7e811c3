/*
 * Plugs Fensalor into TopLink Essentials as a server platform: a session built on it gets
 * FensalorTransactionController for external transaction control and a JavaLog for server logging.
 */
package com.fensalor.persistence.toplink;

import oracle.toplink.essentials.internal.sessions.DatabaseSessionImpl;
import oracle.toplink.essentials.logging.JavaLog;
import oracle.toplink.essentials.logging.SessionLog;
import oracle.toplink.essentials.platform.server.ServerPlatformBase;

public class FensalorServerPlatform extends ServerPlatformBase {
    public FensalorServerPlatform(DatabaseSessionImpl newDatabaseSession) {
        super(newDatabaseSession);
    }

    @SuppressWarnings("unchecked")
    public Class getExternalTransactionControllerClass() {
	return FensalorTransactionController.class;
    }

    @Override
    public SessionLog getServerLog() {
        // A new JavaLog is built on each call; nothing is cached here.
        return new JavaLog();
    }
}
