/*
 * IOException carrying the request being parsed and a status; only the three-argument constructor
 * replaces the default status, and the two constructors without a request leave it null.
 */
package com.fensalor.web.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/** 
 * 解析HTTP请求失败时抛出的异常，默认状态码为400。
 */
public class HttpParserException extends IOException {
	public HttpProtocol request = null;
	public int status = HttpURLConnection.HTTP_BAD_REQUEST;

	public HttpParserException () {
		super();
	}

	public HttpParserException (String msg) {
		super(msg);
	}
	
	public HttpParserException (HttpProtocol  req) {
		super();
		request = req;
	}

	public HttpParserException (HttpProtocol req, String msg) {
		super(msg);
		request = req ;
	}

	public HttpParserException (HttpProtocol req, int status, String msg) {
		super(msg);
		request = req ;
		this.status = status;
	}
}
