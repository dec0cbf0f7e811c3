package com.fensalor.web.http.delegate;

import com.fensalor.service.ServiceMBean;
import com.fensalor.web.http.HttpProtocol;

public interface ConnectionDelegateMBean extends ServiceMBean {

    /**
     * 判断当前connector是否使用DELEGATE.
     * 
     * @return 返回true表示当前connector使用DELEGATE,反之则不使用.
     */
    public boolean isEnable();

    /**
     * 设置当前connector是否使用DELEGATE.
     * 
     * @param enable
     *            用于设置当前connector是否使用DELEGATE
     */
    public void setEnable(boolean enable);

    /**
     * 获取当前DELEGATE的命中概率.
     * <ul>
     * <li>DELEGATE在处理一个http请求时,不一定会去处理客户端提交过来的http请求,
     * 而是随机的指定一定范围内的请求</li>
     * </ul>
     * 
     * @return 返回当前delegate的命中概率
     */
    public int getHitRate();

    /**
     * 设置DELEGATE的命中概率
     * 
     * @param hitRate
     *            用于设置当前DELEGATE的命中概率
     */
    public void setHitRate(int hitRate);

    /**
     * 获取当前DELEGATE使用的provider的全路径名.
     * 
     * @return 返回当前provider的全路径名.
     */
    public String getProviderClass();

    /**
     * 设置当前要使用的provider.
     * 
     * @param providerClass
     *            将当前要使用的provider的索引路径,设置为参数providerClass
     */
    public void setProviderClass(String providerClass);

    /**
     * 是否自动发现其他允许delegate的web服务器.
     * 
     * @return 返回true表示当前web服务器自动发现允许delegate的其他web服务器
     */
    public boolean isDiscovery();

    /**
     * 是否自动发现允许使用delegate的web服务器
     * 
     * @param discovery
     *            用于设置当前服务器是否是能自动发现其他允许使用delegate的web服务器
     */
    public void setDiscovery(boolean discovery);

    /**
     * 是否对provider接受的请求直接返回304
     * 
     * @return 返回true表示,将可能直接返回304错误
     */
    public boolean isNotModify();

    /**
     * 是否允许,直接给浏览器返回304错误
     * 
     * @param notModify
     *            用于设置是否直接返回304错误给浏览器
     */
    public void setNotModify(boolean notModify);

    /**
     * Passed to the provider only if it accepts the request.
     */
    public void beforeProcess(HttpProtocol http);

    /**
     * Returns true when the request was answered and needs no further processing.
     */
    public boolean process(HttpProtocol http);

    /**
     * Passed to the provider whenever one is loaded, with no accept check.
     */
    public void afterProcess(HttpProtocol http);
}
