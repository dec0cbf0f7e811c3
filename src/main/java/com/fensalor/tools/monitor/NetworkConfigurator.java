package com.fensalor.tools.monitor;

import java.io.IOException;
import java.util.List;

/**
 * 用于修改操作系统管理计算机网络相关的接口
 */
public interface NetworkConfigurator {

	/**
	 * 操作系统的类型
	 */
	public static enum OSSeries {
		/**
		 * Used to choose the technique for reading or changing the network settings.
		 */
		LINUX_REDHAT_SERIES, LINUX_DEBIAN_SERIES,LINUX_SUSE_SERIES, WINDOWS_NT_SERIES, WINDOWS_98_SERIES
	}

	/**
	 * 设置操作系统的类型,以便修改不同操作系统时使用相应的技术
	 * 
	 * @param os
	 */
	public void setOSSeries(OSSeries os);

	/**
	 * 获取计算机的主机名
	 * 
	 * @return 返回主机名字符串
	 * @throws IOException
	 */
	public String getHostName() throws IOException;

	/**
	 * 设置计算机的主机名
	 * 
	 * @param hostName
	 *            主机名
	 * @param domainName
	 *            域名
	 * @throws IOException
	 */
	public void setHostName(String hostName, String domainName)
			throws IOException;

	/**
	 * 重新启动计算机的网络服务，使对网络配置的更改生效。
	 * 
	 * @throws IOException
	 */
	public void restartNetworkService() throws IOException;

	/**
	 * 获取计算机的网络接口的名字
	 * 
	 * @return 名字列表
	 */
	public List<String> getNIFNames();
}
