/*
 * Starts one domain, mydomain unless -n names another, on every listed host. For each host it
 * fetches the domain's fensalor.conf by SCP, reads the Muxer port, refuses to start if something
 * already listens on it, then launches the domain's start script in the background under nohup
 * from the -d directory. A failed launch is reported and the loop goes on to the next host.
 */
package com.fensalor.tools.domain;

import ch.ethz.ssh2.SCPClient;

import com.fensalor.tools.util.CMDArgsUtil;
import com.fensalor.tools.util.SSHUtil;
import com.fensalor.tools.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 在远程节点启动域
 */
public class StartDomainSSH extends AbsSSHConnector{
	
	public static void main(String[] args)throws Exception {
		new StartDomainSSH().execute(args);
	}
	@Override
	public void execute(String[] args)throws Exception {
		Map<String,String> pair = CMDArgsUtil.parse(args);
		if(pair.size()==0){
			String help = "start-domain-ssh使用说明(只支持远程操作linux系统)：\n"
					+ "\t-u ssh远程连接用户名\n" //
					+ "\t-p ssh远程连接密码\n" //
					+ "\t-h ssh远程连接主机列表，多个主机使用\",\"分隔\n" //
					+ "\t-d AAS安装目录\n" //
					+ "\t-P ssh远程端口(默认22)"
					;
			help += "\n\t-n 启动域的名字(默认为mydomain)";
			System.out.println(help);
			return;
		}
		Map<String,String> msgs = new HashMap<>();
		msgs.put("-d", "AAS安装目标目录不能为空");
		for(Map.Entry<String, String> ent : msgs.entrySet()){
			if(pair.get(ent.getKey()) == null){
				System.out.println(ent.getValue());
				return;
			}
		}
		
		setUsername(pair.get("-u"));
		setPassword(pair.get("-p"));
		setHosts(pair.get("-h"));
		
		validate();
		
		String username = getUsername();
		String password = getPassword();
		String hosts[] = getHosts().split(",");
		String dir = pair.get("-d");
		String port= (pair.get("-P")==null) ? "22" : pair.get("-P");
		String domainName = (pair.get("-n")==null) ? "mydomain" : pair.get("-n");
		
		for(String host : hosts){
			SSHUtil ssh = new SSHUtil();
			ssh.connect(host, username, password, Integer.parseInt(port), null, null, true);
			SCPClient scp = ssh.createSCPClient();
			String confFile = String.format("%s/domains/%s/config/fensalor.conf", dir,domainName);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(8*1024);
			scp.get(confFile,bos);
			Document doc = XmlUtil.read(new ByteArrayInputStream((bos.toByteArray()))); 
			// The port is read from the Muxer's Port attribute in the domain's fensalor.conf.
			Element attr = (Element)doc.selectSingleNode("//*[@CLASS='com.fensalor.net.Muxer']/ATTRIBUTE[@NAME='Port']");
			String domainPort = attr.attributeValue("VALUE");
			List<String> stdout = new ArrayList<String>();
			List<String> stderr = new ArrayList<String>();
			// lsof -t prints one pid per listening process, and any output line at all is treated
			// as the port being in use.
			ssh.exec(String.format("lsof -iTCP:%s -sTCP:LISTEN -t", quote(domainPort)), stderr, stdout);
			if(stdout.size()!=0){
				// Throwing here ends the whole run, so later hosts are not started.
				throw new IllegalStateException(String.format("port %s already in use", domainPort));
			}
			stderr.clear();
			// The trailing & makes the remote shell return at once, so a start script that fails
			// later still reports success here; its output is appended to fensalor.log.0, the file
			// the listing command inspects.
			if( !ssh.exec(String.format("cd %s;nohup sh domains/%s/bin/startfensalor &>>domains/%s/logs/fensalor.log.0 &", dir,quote(domainName),quote(domainName)), stderr, null)){
				System.out.println(String.format("%s 节点启动域失败",host));
				for(String msg : stderr){
					System.out.println("\t"+msg);
				}
			}else{
				System.out.println(String.format("%s 节点启动域成功",host));
			}
		}
	}

	/**
	 * Uses the same single-quote escaping as the listing command, applied to the port and domain
	 * name but not to -d.
	 */
	private static String quote(String s){
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}
	
}
