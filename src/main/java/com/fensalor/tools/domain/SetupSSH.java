/*
 * Sets up passwordless SSH key login for one user on each listed host, on port 22 unless -P is
 * given. Each host gets its own SSHUtil, and the result of setupKey decides whether success is
 * printed; nothing is printed when it is false.
 */
package com.fensalor.tools.domain;

import com.fensalor.tools.util.CMDArgsUtil;
import com.fensalor.tools.util.SSHUtil;

import java.util.Map;

/**
 * 创建到远程主机的免密登录SSH密钥
 */
public class SetupSSH extends AbsSSHConnector{
	
	public static void main(String[] args)throws Exception {
		new SetupSSH().execute(args);
	}
	@Override
	public void execute(String[] args)throws Exception {
		Map<String,String> pair = CMDArgsUtil.parse(args);
		if(pair.size()==0){
			String help = "setup-ssh使用说明(只支持远程操作linux系统)：\n"
					+ "\t-u ssh远程连接用户名\n" //
					+ "\t-h ssh远程连接主机列表，多个主机使用\",\"分隔\n" //
					+ "\t-P ssh远程端口(默认22)";
			System.out.println(help);
			return;
		}
		setUsername(pair.get("-u"));
		setHosts(pair.get("-h"));
		
		validate();
		String username = getUsername();
		String hosts[] = getHosts().split(",");
		String port= (pair.get("-P")==null) ? "22" : pair.get("-P");
		
		for(String host : hosts){
			SSHUtil ssh = new SSHUtil();
			if(ssh.setupKey(host, username, null, Integer.parseInt(port), null)){
				System.out.println(String.format("%s@%s ssh免密登录建立成功",username,host));
			}
			// The connection is closed for every host, whatever setupKey returned.
			ssh.close();
		}
		
	}
	
}
