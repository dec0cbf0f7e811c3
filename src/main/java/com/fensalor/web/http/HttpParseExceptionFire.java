/*
 * Callback receiving a failure status and message; implementations may throw HttpParserException.
 */
package com.fensalor.web.http;

/** 
 * 解析网络事发异常接口，可以通过抛出HttpParserException异常来终止接收网络事件。
 */
public interface HttpParseExceptionFire {
	public void fire(int status, String msg) throws HttpParserException;
}
