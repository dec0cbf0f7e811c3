/*
 * Starts a named domain of the local installation as a background process, after checking that it
 * is not already running and that its port is free. The pid and port come from DomainUtil, and
 * ShellUtil runs both checks and the launch from the installation directory.
 */
package com.fensalor.tools.domain;

import com.fensalor.tools.util.CMDArgsUtil;
import com.fensalor.tools.util.DomainUtil;
import com.fensalor.tools.util.ShellUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class StartDomain{
	/**
	 * Evaluated once when the class loads: any os.name containing "windows", in any case, selects
	 * the Windows launch.
	 */
	static boolean unixLike = !Pattern.compile(".*windows.*",Pattern.CASE_INSENSITIVE).matcher(System.getProperty("os.name")).find();
	
	public static void main(String[] args) throws Exception {
		Map<String,String> pair = CMDArgsUtil.parse(args);
		if(pair.size()==0){
			String help = "start-domain使用说明：\n"
					+ "\t-n 启动域的名字"
					;
			System.out.println(help);
			return;
		}
		Map<String,String> msgs = new HashMap<>();
		msgs.put("-n", "启动域的名字不能为空");
		for(Map.Entry<String, String> ent : msgs.entrySet()){
			if(pair.get(ent.getKey()) == null){
				System.out.println(ent.getValue());
				return; 
			}
		}
		String aasHome = System.getProperty("com.fensalor.home");
		String domainName = (pair.get("-n")==null) ? "mydomain" : pair.get("-n");
		
		ShellUtil shell = new ShellUtil();
		try{
			int pid = DomainUtil.getPid(aasHome, domainName);
			// Only a positive pid is checked against running processes, and likewise only a
			// positive port is checked for a listener below.
			if(pid>0 && shell.ps(pid)) throw new IllegalStateException("domain is running");
			int port = DomainUtil.getFensalorPort(aasHome, domainName);
			if(port>0 && shell.lsof(port)){
				throw new IllegalStateException(String.format("port %s already in use", port));
			}
			shell.cd(String.format("%s",aasHome));
			if(!unixLike){
				shell.exec(String.format("start cmd /c domains\\%s\\bin\\startfensalor.cmd",domainName));
			}else{
				// Output is appended to fensalor.log.0, which ListDomainSSH uses to decide whether a
				// domain is running.
				shell.exec(String.format("nohup sh domains/%s/bin/startfensalor &>>domains/%s/logs/fensalor.log.0 &",domainName,domainName));
			}
		}finally{
			// The shell is closed even when a check throws.
			shell.close();
		}
	}
}
