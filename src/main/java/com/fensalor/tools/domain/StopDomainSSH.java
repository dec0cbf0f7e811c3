/*
 * Stops a named domain on one or more remote Linux hosts over SSH. For each host in the
 * comma-separated -h list, it connects and copies the domain's fensalor.conf over SCP. It reads
 * the Muxer Port attribute from that file and finds the pid that both listens on that port and
 * holds the domain log open. It then sends SIGTERM, and SIGKILL if the process survives.
 * Credentials and hosts pass through the inherited setters and validate() once, before the host
 * loop starts.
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

import org.dom4j.Element;

public class StopDomainSSH extends AbsSSHConnector {

	public static void main(String[] args) throws Exception {
		new StopDomainSSH().execute(args);
	}

	@Override
	public void execute(String[] args) throws Exception {
		Map<String, String> pair = CMDArgsUtil.parse(args);

		if (pair.size() == 0) {
			String help = "stop-domain-ssh使用说明(只支持远程操作linux系统)：\n" 
								+ "\t-u ssh远程连接用户名\n"
								+ "\t-p ssh远程连接密码\n"
								+ "\t-h ssh远程连接主机列表，多个主机使用\",\"分隔\n"
								+ "\t-d AAS安装目录\n"
								+ "\t-P ssh远程端口(默认22)";
			help += "\n\t-n 停止域的名字(默认为mydomain)";
			System.out.println(help);
			return;
		}

		Map<String,String> msgs = new HashMap<String, String>();
		msgs.put("-d", "AAS安装目标目录不能为空");

		for(Map.Entry<String,String> ent : msgs.entrySet()) {
			if(pair.get(ent.getKey()) == null) {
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

		// Hosts are split on "," alone, so "a, b" yields "a" and " b" with its leading space kept.
		String[] hosts = getHosts().split(",");

		String dir = pair.get("-d");
		String port = pair.get("-P")==null?"22":pair.get("-P");
		String domainName = pair.get("-n")==null?"mydomain":pair.get("-n");
		//查找domain主端口
		for(String host : hosts) {
			SSHUtil ssh = new SSHUtil();
			// The -P value is parsed here for each host, so a non-numeric port throws
			// NumberFormatException at the first host.
			ssh.connect(host, username, password, Integer.parseInt(port),null,null,true);
			SCPClient scp = ssh.createSCPClient();

			// With -d /opt/aas and no -n, this reads
			// /opt/aas/domains/mydomain/config/fensalor.conf on the remote host.
			String confFile = String.format("%s/domains/%s/config/fensalor.conf", dir,domainName);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
			scp.get(confFile, bos);

			// The XPath picks the ATTRIBUTE named Port under whichever element has CLASS
			// com.fensalor.net.Muxer. Its VALUE is taken as the domain's listening port.
			Element attr = (Element)XmlUtil
					.read(new ByteArrayInputStream(bos.toByteArray()))
					.selectSingleNode("//*[@CLASS='com.fensalor.net.Muxer']/ATTRIBUTE[@NAME='Port']");

			String domainPort = attr.attributeValue("VALUE");

			List<String> stdout = new ArrayList<String>();
			List<String> stderr = new ArrayList<String>();
			//returns the pid of the process listening on the domain port that also holds the domain log open
			String cmd = String.format("pid=`lsof -iTCP:%s -sTCP:LISTEN -t`;cd %s;lsof -t domains/%s/logs/fensalor.log.0 | grep $pid",shellQuote(domainPort),shellQuote(dir),shellQuote(domainName));
			ssh.exec(cmd,stderr,stdout);

			// Exactly one pid line is accepted. With none, no process both listens on the port and
			// holds the log, and the exception ends the loop, so later hosts are not handled.
			if(stdout.size()!=1) {
				throw new IllegalStateException(String.format("%s is not running on %s",domainName,host));
			}
			String pid = stdout.get(0);

			stderr.clear();
			// On failure the stderr lines are printed, and the loop moves to the next host without
			// the SIGKILL step.
			if(!ssh.exec(String.format("kill -15 %s", shellQuote(pid)),stderr,null)) {
				System.out.println(String.format("%s 节点停止域失败",host));
				for(String msg : stderr) {
					System.out.println("\t"+msg);
				}
			} else {
				//再次尝试判断是否结束
				stdout.clear();
				// The same lookup runs again 5 seconds after SIGTERM (as the service script waits
				// after its stop); if the pid still holds the port and the log, it is forced down
				// with SIGKILL.
				Thread.sleep(5000);
				// Re-running cmd prints a line only while the same process still matches. An empty
				// stdout means it exited, so kill -9 is skipped.
				if(ssh.exec(cmd, null, stdout)) {
					if(stdout.size()==1) {
						ssh.exec(String.format("kill -9 %s", shellQuote(pid)),null, null);
					}
				}
				System.out.println(String.format("%s 节点停止域成功",host));
			}
		}

	}

	/**
	 * Wraps a value in single quotes for sh and turns each embedded ' into '\'' so it cannot close
	 * the quoting; for example, a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

}
