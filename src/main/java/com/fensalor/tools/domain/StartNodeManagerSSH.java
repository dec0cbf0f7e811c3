/*
 * Starts the NodeManager unpacked under clustertool on each listed host. For each host it reads
 * the NodeManager's service.xml by SCP, takes the webServicePort value, and stops with an
 * exception if one listener already holds that port. Otherwise it launches the startup script in
 * the background from the -d directory. The first host whose launch command fails ends the loop.
 */
package com.fensalor.tools.domain;

import ch.ethz.ssh2.SCPClient;

import com.fensalor.tools.util.CMDArgsUtil;
import com.fensalor.tools.util.SSHUtil;
import com.fensalor.tools.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 在远程节点启动NodeManager
 */
public class StartNodeManagerSSH extends AbsSSHConnector{
	
	public static void main(String[] args)throws Exception {
		new StartNodeManagerSSH().execute(args);
	}
	@Override
	public void execute(String[] args)throws Exception {
		Map<String,String> pair = CMDArgsUtil.parse(args);
		if(pair.size()==0){
			String help = "start-node-manager-ssh使用说明(只支持远程操作linux系统)：\n"
					+ "\t-u ssh远程连接用户名\n" //
					+ "\t-p ssh远程连接密码\n" //
					+ "\t-h ssh远程连接主机列表，多个主机使用\",\"分隔\n" //
					+ "\t-d AAS安装目录\n" //
					+ "\t-P ssh远程端口(默认22)"
					;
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
		List<String> stderr = new ArrayList<String>();
		List<String> stdout = new ArrayList<String>();
		for(String host : hosts){
			stderr.clear();
			stdout.clear();
			SSHUtil ssh = new SSHUtil();
			ssh.connect(host, username, password, Integer.parseInt(port), null, null, true);
			SCPClient scp = ssh.createSCPClient();
			ByteArrayOutputStream bos = new ByteArrayOutputStream(8*1024);
			// The path is built with File and its separators are turned into slashes, so running
			// this tool on Windows still yields a Linux remote path.
			scp.get(new File(dir,"clustertool/NodeManager/config/service.xml").getPath().replace("\\","/"),bos);
			Document doc = XmlUtil.read(new ByteArrayInputStream((bos.toByteArray())));
			// The first element anywhere with name="webServicePort" supplies the port; if none
			// exists, the next line throws NullPointerException.
			Element service = (Element)doc.selectSingleNode("//*[@name='webServicePort']");
			String servicePort = service.attributeValue("value");
			stdout.clear();
			ssh.exec(String.format("lsof -iTCP:%s -sTCP:LISTEN -t", quote(servicePort)), null, stdout);
			// Only an output of exactly one pid line counts as in use here.
			if(stdout.size()==1){
				// The connection is closed before throwing, and the exception ends the run for all
				// remaining hosts.
				ssh.close();
				throw new IllegalStateException(String.format("port %s already in use", servicePort));
			}
			// Unlike the domain launch, &> truncates log_0.log on each start instead of appending
			// to it.
			String cmd = String.format("cd %s;nohup sh clustertool/NodeManager/bin/startup &>clustertool/NodeManager/log/log_0.log &",dir);
			stderr.clear();
			stdout.clear();
			if( ssh.exec(cmd, stderr, stdout) ){
				System.out.println(String.format("%s 节点启动成功!",host));
				ssh.close();
			}else{
				System.err.println(String.format("%s 节点启动失败:",host));
				for(String msg : stderr){
					System.out.println(msg);
				}
				ssh.close();
				// After the first failed launch, the remaining hosts are skipped.
				break;
			}
		

		}
	}

	private static String quote(String s){
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}
	
}
