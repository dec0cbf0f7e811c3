package com.fensalor.servlet.http.session;

/**
 * @deprecated replaced by {@link com.fensalor.web.session.DBSessionStoreService}.
 */
@Deprecated

public class DBSessionStoreService extends com.fensalor.web.session.DBSessionStoreService {
}
