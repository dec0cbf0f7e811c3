package com.fensalor.web.http.delegate;

import com.fensalor.web.http.HttpProtocol;

/**
 * Implementations are created by class name with a no-argument constructor.
 */
public interface DelegateProvider {

    /**
     * 判断当前delegate是否接受请求
     * 
     * @param http
     *            用于判断处理的http
     * @return 返回true表示delegate provider可以处理当前请求
     */
    public boolean accept(HttpProtocol http);

    /**
     * provider使用的预处理方法
     * 
     * @param http
     *            provider处理的http
     */
    public void beforeProcess(HttpProtocol http);

    /**
     * provider对连接请求的处理方法
     * 
     * @param http
     *            provider处理的http
     * @return true表示provider已经处理完当前请求,false表示没有处理
     */
    public boolean process(HttpProtocol http);

    /**
     * provider使用的之后处理方法
     * 
     * @param http
     *            provider处理的http
     */
    public void afterProcess(HttpProtocol http);

}
