/*
 * Lists the domains of an installation on each remote host and marks those that appear to be
 * running. For every host it reads domains.xml by SCP into memory, collects the NAME of each
 * domain entry, then reads each domain's fensalor.conf for its Muxer port. A remote shell check
 * ties the process listening on that port to the domain's log file, and the result is printed as
 * one tab-separated line per host.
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
 * 列出远程节点的域
 */
public class ListDomainSSH extends AbsSSHConnector{
	
	public static void main(String[] args)throws Exception {
		new ListDomainSSH().execute(args);
	}
	@Override
	public void execute(String[] args)throws Exception {
		Map<String,String> pair = CMDArgsUtil.parse(args);
		if(pair.size()==0){
			String help = "list-domain-ssh使用说明(只支持远程操作linux系统)：\n"
					+ "\t-u ssh远程连接用户名\n" //
					+ "\t-p ssh远程连接密码\n" //
					+ "\t-h ssh远程连接主机列表，多个主机使用\",\"分隔\n" //
					+ "\t-d AAS安装目录\n" //
					+ "\t-P ssh远程端口(默认22)";
			System.out.println(help);
			return;
		}
		Map<String,String> msgs = new HashMap<String,String>();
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
		
		List<String> stdout = new ArrayList<String>();
		List<String> stderr = new ArrayList<String>();
		for(String host : hosts){
			SSHUtil ssh = new SSHUtil();
			ssh.connect(host, username, password, Integer.parseInt(port), null, null, true);
			try{
				SCPClient scp = ssh.createSCPClient();
				// Backslashes in -d become slashes so a Windows-style path still addresses the
				// remote Linux file.
				String domainsXml = String.format("%s/domains.xml", dir.replace("\\", "/"));
				ByteArrayOutputStream bos = new ByteArrayOutputStream(8*1024);
				scp.get(domainsXml,bos);
				Document doc = XmlUtil.read(new ByteArrayInputStream((bos.toByteArray())));
				List<String> domains = new ArrayList<String>();
				for(Element ele : doc.getRootElement().element("DOMAINS").elements()){
					// The tag match ignores case, so DOMAIN and domain entries are both listed,
					// while other children of DOMAINS are skipped.
					if(ele.getName().equalsIgnoreCase("domain")){
						domains.add(ele.attributeValue("NAME")); //配置文件的名字是大写所以这里也是用大写
					}
				}
				System.out.println(String.format("%s 节点域:",host));
				for(String domain : domains){
					// The one buffer is reset and reused for each domain's config file.
					bos.reset();
					scp.get(String.format("%s/domains/%s/config/fensalor.conf",dir,domain), bos);
					doc = XmlUtil.read(new ByteArrayInputStream(bos.toByteArray()));
					Element attr = (Element)doc.selectSingleNode("//*[@CLASS='com.fensalor.net.Muxer']/ATTRIBUTE[@NAME='Port']");
					String domainPort = attr.attributeValue("VALUE");
					stdout.clear();
					
					// The pid listening on the port is grepped against the pids holding
					// fensalor.log.0 open; only exactly one matching line counts as running, so no
					// listener, a listener that is another process, or several matches print the
					// plain name.
					if(ssh.exec(String.format("pid=`lsof -iTCP:%s -sTCP:LISTEN -t`;lsof -t %s/domains/%s/logs/fensalor.log.0 | grep $pid", quote(domainPort),dir,quote(domain)), null, stdout) && stdout.size()==1){
						System.out.print(String.format("\t%s(running)", domain));
					}else{
						System.out.print("\t"+domain);
					}
				}
				System.out.println();
			}finally {
				ssh.close();
			}
		}
	}

	/**
	 * Wraps the value in single quotes for the remote shell and writes each embedded quote as
	 * '\''; for example it's becomes 'it'\''s', and null becomes 'null'.
	 */
	private static String quote(String s){
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}
}
