/*
 * Builds a node installation package from the local installation and pushes it to each remote
 * Linux host over SSH. The local tree is copied into a timestamped temp directory without its
 * domains, the domain list in domains.xml is emptied, and the bundled NodeManager.zip is unpacked
 * in place. For each host the NodeManager config gets that host's bind address and the -d
 * directory, then the copy is zipped, sent by SCP into -d and unpacked there with jar. The first
 * failing host stops the loop, and the temp directory is deleted afterwards.
 */
package com.fensalor.tools.domain;

import ch.ethz.ssh2.SCPClient;

import com.fensalor.tools.util.CMDArgsUtil;
import com.fensalor.tools.util.FileUtil;
import com.fensalor.tools.util.SSHUtil;
import com.fensalor.tools.util.XmlUtil;
import com.fensalor.tools.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 部署AAS到远程节点,不包含已创建的域.
 */
public class InstallNodeSSH extends AbsSSHConnector{
	
	public static void main(String[] args)throws Exception {
		new InstallNodeSSH().execute(args);
	}
	@Override
	@SuppressWarnings("resource")
	public void execute(String[] args)throws Exception {
		Map<String,String> pair = CMDArgsUtil.parse(args);
		if(pair.size()==0){
			String help = "install-node-ssh使用说明(只支持远程操作linux系统)：\n"
					+ "\t-u ssh远程连接用户名\n" //
					+ "\t-p ssh远程连接密码\n" //
					+ "\t-h ssh远程连接主机列表，多个主机使用\",\"分隔\n" //
					+ "\t-d 安装目录\n" //
					+ "\t-P ssh远程端口(默认22)";
			System.out.println(help);
			return;
		}
		Map<String,String> msgs = new HashMap<String,String>();
		msgs.put("-d", "安装目标目录不能为空");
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
		// Hosts are split on commas with no trimming, so "a, b" yields " b" as the second host.
		String hosts[] = getHosts().split(",");
		String dir = pair.get("-d");
		// The port stays a string here and is parsed with Integer.parseInt at each connect, so a
		// non-numeric -P fails with NumberFormatException at the first host.
		String port= (pair.get("-P")==null) ? "22" : pair.get("-P");
		
		File aasHome = new File(System.getProperty("com.fensalor.home"));
		// Seconds since the epoch name the working copy, so a run at 12345 seconds copies into
		// tmpdir/aasv9/12345.
		File dstAASHome = new File(System.getProperty("java.io.tmpdir"), "/aasv9/"+System.currentTimeMillis()/1000); //原AAS复制到这里
		// The zip sits in the aasv9 parent, outside dstAASHome, so zipping dstAASHome never picks
		// up the archive being written, and deleting the parent at the end removes both.
		File zipAASFile = new File(dstAASHome.getParent(),"AAS-V9.0.zip");
		// The source installation is checked before anything is copied, so an unsuitable package
		// fails without creating a temp copy.
		if(!( new File(aasHome,"clustertool/NodeManager.zip")).exists()){
			throw new IllegalStateException("AAS结构不是有效远程节点安装包,缺少NodeManager.zip文件");
		}
		FileUtil.copy(aasHome, "", dstAASHome, Arrays.asList(new File[]{new File("domains")}));
		new File(dstAASHome,"domains").mkdir(); //复制后再建目录,保持目录存在
		
		String domainPath = new File(dstAASHome, "domains.xml").getPath();
		Document doc = XmlUtil.read(domainPath);
		// nodeCount counts every child node, text included, and node(0) is removed on each pass
		// until none remain; with three children the loop runs three times.
		while(doc.getRootElement().element("DOMAINS").nodeCount()>0){ //把已创建的域配置全部删掉.
			Node node = doc.getRootElement().element("DOMAINS").node(0);
			doc.getRootElement().element("DOMAINS").remove(node);
		}
		XmlUtil.saveClose(doc, domainPath);
		
		File clusterDir = new File(dstAASHome,"/clustertool");
		if(clusterDir.exists() && clusterDir.listFiles()!=null){
			 // 解压NodeManager.zip
	        ZipInputStream zis = new ZipInputStream(new FileInputStream(new File(clusterDir,"NodeManager.zip")));
	        try {
	            ZipUtil.unzip(zis, new File(clusterDir,"NodeManager"));
	        } finally {
	            zis.close();
	        }
	        // The archive is removed after unpacking so it is not shipped again inside each host's
	        // zip.
	        new File(clusterDir,"NodeManager.zip").delete();
		}
		
		List<String> stderr = new ArrayList<String>();
		List<String> stdout = new ArrayList<String>();
		for(String host : hosts){
			// The config files live in the one shared working copy, so they are re-read and
			// rewritten for every host, and each pass overwrites the previous host's values before
			// zipping.
			doc = XmlUtil.read(new File(clusterDir,"NodeManager/config/service.xml"));
			Element webServiceManager = (Element)doc.selectSingleNode("//*[@class='com.fensalor.agent.runtime.ws.WebServiceManager']");
			Element attEle = null;
			for(Element ele : webServiceManager.elements("attribute")){
				if(ele.attributeValue("name").equals("bindAddress")){
					attEle = ele;
					break;
				}
			}
			// An attribute element is added only when no bindAddress exists, so from the second
			// host on the lookup finds it and only its value changes.
			if(attEle==null)attEle = webServiceManager.addElement("attribute");
			attEle.addAttribute("name","bindAddress");
			attEle.addAttribute("value",host);
			XmlUtil.saveClose(doc, new File(clusterDir,"NodeManager/config/service.xml").getPath());

			File pluginList  = new File(clusterDir,"NodeManager/plugins/plugin-lists.xml");
			doc = XmlUtil.read(pluginList);
			for(Element ele : doc.getRootElement().elements("plugin")){
				// Only the first plugin whose folder is aas-plugin is enabled; a plugin element
				// without a folder attribute throws NullPointerException here.
				if(ele.attributeValue("folder").equals("aas-plugin")){
					ele.addAttribute("enable","true");
					break;
				}
			}
			XmlUtil.saveClose(doc, pluginList.getPath());
			
			
			File aasPlugin  = new File(clusterDir,"NodeManager/plugins/aas-plugin/plugin.xml");
			doc = XmlUtil.read(aasPlugin);
			attEle = doc.getRootElement().element("attributes");
			for(Element ele : attEle.elements()){
				String name = ele.attributeValue("name");
				// fensalorHome is pointed at the remote install directory given by -d.
				if(name.equals("fensalorHome")){
					ele.addAttribute("value",dir);
				}
			}
			XmlUtil.saveClose(doc, aasPlugin.getPath());
			
			
			// The archive is rebuilt per host because its contents carry that host's bind address;
			// FileOutputStream truncates the previous one.
			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipAASFile));
			try {
				
				ZipUtil.zip(zos, dstAASHome, "", Arrays.asList(new File[]{new File("domains")}));
			} finally {
				zos.close();
			}
			
			SSHUtil ssh = new SSHUtil();
			ssh.connect(host, username, password, Integer.parseInt(port), null, null, true);
			// mkdir runs only when -d does not exist, and the result of this command is not
			// checked before the upload.
			String cmd = String.format("[ ! -e %s ] && mkdir -p %s", dir, dir);
			stderr.clear();
			stdout.clear();
			ssh.exec(cmd, stderr, stdout);
			SCPClient scp = ssh.createSCPClient();
			scp.put(zipAASFile.getPath(), dir);
			
			// The archive is unpacked with the JDK jar tool inside the remote directory and then
			// deleted; the boolean from exec alone decides success or failure.
			cmd = String.format("cd %s;jar -xf %s;rm -f %s",dir,zipAASFile.getName(),zipAASFile.getName());
			stderr.clear();
			if( ssh.exec(cmd, stderr, null) ){
				System.out.println(String.format("%s 节点安装成功!",host));
				ssh.close();
			}else{
				System.err.println(String.format("%s 节点安装失败:",host));
				for(String msg : stderr){
					System.err.print("\t"); System.err.println(msg);
				}
				ssh.close();
				// The first failure stops the loop, so installation is not attempted on any later
				// host.
				break;
			}
		}

		// Deletes the whole aasv9 directory, which covers the working copy and the zip.
		FileUtil.del(dstAASHome.getParentFile());	
	}

}
