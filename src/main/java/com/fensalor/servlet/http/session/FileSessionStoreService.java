package com.fensalor.servlet.http.session;

/**
 * @deprecated replaced by {@link com.fensalor.web.session.FileSessionStoreService}.
 */
@Deprecated

public class FileSessionStoreService extends com.fensalor.web.session.FileSessionStoreService {
}
