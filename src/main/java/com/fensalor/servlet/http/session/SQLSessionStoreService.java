package com.fensalor.servlet.http.session;

/**
 * @deprecated replaced by {@link com.fensalor.web.session.SQLSessionStoreService}.
 */
@Deprecated

public class SQLSessionStoreService extends com.fensalor.web.session.SQLSessionStoreService{
}
