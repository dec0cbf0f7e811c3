package com.fensalor.monitor;

import com.fensalor.service.ServiceMBean;

/**
 * Management interface for MonitorService; cycle changes take effect only when the service next
 * starts, since scheduling happens in startService.
 */
public interface MonitorServiceMBean extends ServiceMBean {
    /**
     * 设置发送基础信息消息的周期，单位为秒。
     * @param bcycle
     */
    public void setBasicCycle(int bcycle);

    /**
     * 获取发送基础信息消息的周期，单位为秒。
     * @return 周期，单位为秒
     */
    public int getBasicCycle();

    /**
     * 设置发送配置信息的周期，单位为秒。
     * @param bcycle
     */
    public void setConfigCycle(int bcycle);

    /**
     * 获取发送配置信息的周期，单位为秒。
     * @return 周期，单位为秒
     */
    public int getConfigCycle();

    /**
     * 设置发送状态信息的周期，单位为秒。
     * @param bcycle 周期，单位为秒
     */
    public void setStatusCycle(int bcycle);

    /**
     * 返回发送状态信息的周期，单位为秒
     * @return 周期，单位为秒
     */
    public int getStatusCycle();

    /**
     * 服务器端IP地址
     * @param ip
     */
    public void setServerIP(String ip);

    /**
     * 返回服务器端IP地址
     * @return
     */
    public String getServerIP();

    /**
     * 服务器端 端口
     * @param port
     */
    public void setServerPort(int port);

    /**
     * 返回服务器端端口
     * @return
     */
    public int getServerPort();

    /**
     * 客户端IP地址
     * @param ip
     */
    public void setClientIP(String ip);

    /**
     * 返回客户端IP地址
     * @return
     */
    public String getClientIP();

    /**
     * 客户端 端口
     * @param port
     */
    public void setClientPort(int port);

    /**
     * 返回客户端端口
     * @return
     */
    public int getClientPort();
}
