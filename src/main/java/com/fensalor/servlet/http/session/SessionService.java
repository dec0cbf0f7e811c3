package com.fensalor.servlet.http.session;

/**
 * @deprecated replaced by {@link com.fensalor.web.session.SessionService}.
 */
@Deprecated

public class SessionService extends com.fensalor.web.session.SessionService {
}
