package com.fensalor.servlet.http;

/**
 * @deprecated replaced by {@link com.fensalor.web.WebService}.
 */
@Deprecated

public class WebService extends com.fensalor.web.WebService {
}
