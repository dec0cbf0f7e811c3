/*
 * Creates a domain on one or more remote Linux hosts over SSH, using the local installation's user
 * and group stores. execute rewrites the -c flag, prints usage on empty input, and requires -d,
 * the remote install directory; the inherited setters and validate handle the SSH user, password
 * and host list. For each host it connects, reads the remote domains.xml over SCP to reject a
 * duplicate name, runs tools/domain-create.sh, and uploads the two store files. It then either
 * moves the domain into -domaindir with a link back or copies the war file into the domain's lib.
 * A failure on one host stops the loop, and later hosts are not touched.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
  <b>功能：</b>ssh创建域<br>
**/
public class CreateDomainSSH extends AbsSSHConnector {
  public static void main(String[] args) throws Exception {
    new CreateDomainSSH().execute(args);
  }
  @Override
  public void execute(String[] args) throws Exception {
    List<String> argsList = Arrays.asList(args);
    // Each bare -c becomes "-c true" so the option has a value; the array grows by one element to
    // make room.
    if(argsList.contains("-c")) {
      args = new String[args.length + 1];
      int i = 0;
      for(String line: argsList) {
        if(line.equals("-c")) {
          args[i++] = "-c";
          args[i++] = "true";
        } else {
          args[i++] = line;
        }
      }
    }
    Map<String, String> pair = CMDArgsUtil.parse(args);
    if(pair.size() == 0) {
      String help = "create-domain-ssh使用说明(只支持远程操作linux系统)：\n";
      help += "\t-u ssh远程连接用户名\n";
      help += "\t-p ssh远程连接密码\n";
      help += "\t-h ssh远程连接主机列表，多个主机使用\",\"分隔\n";
      help += "\t-d AAS安装目录\n";
      help += "\t-P ssh远程端口(默认22)";
      help += "\n\t-n 创建域的名字\n";
      help += "\t-domainport 创建域的端口(默认6888)\n";
      help += "\t-domaindir 域所在目录(默认为AAS安装目录下的domains目录)";
      help += "\n\t-c 复制AAS-cloudadmin-V9.0.war到域的lib目录,不加则不会复制,作为参数标志不带参数值";
      System.out.println(help);
      return;
    }
    Map<String, String> msgs = new HashMap<>();
    msgs.put("-d", "AAS安装目标目录不能为空");
    for(Map.Entry<String, String> ent: msgs.entrySet()) {
      String key = ent.getKey();
      String msg = ent.getValue();
      if(pair.get(key) == null) {
        System.out.println(msg);
        return;
      }
    }
    setUsername(pair.get("-u"));
    setPassword(pair.get("-p"));
    setHosts(pair.get("-h"));
    validate();
    String username = getUsername();
    String password = getPassword();
    // A host list such as "h1,h2" gives two iterations, which are handled strictly in order.
    String[] hosts = getHosts().split(",");
    String dir = pair.get("-d");
    String port = pair.get("-P") == null ? "22" : pair.get("-P");
    String domainName = pair.get("-n") == null ? "mydomain" : pair.get("-n");
    int domainport = Integer.parseInt(pair.get("-domainport") == null ? "6888" : pair.get("-domainport"));
    String domainDir = pair.get("-domaindir");
    boolean copyCloudyAdmin = Boolean.parseBoolean((pair.get("-c") == null ? "false" : pair.get("-c")));
    // The store files are read from the local home given by com.fensalor.home, not from the remote
    // -d directory.
    File aasHome = new File(System.getProperty("com.fensalor.home"));
    for(String host: hosts) {
      File mydomainDir = new File(aasHome, "domains/mydomain");
      String[] files = new String[] {new File(mydomainDir, "store/users.db").getPath(), new File(mydomainDir, "store/groups.db").getPath()};
      for(int i = 0; i < files.length; i++) {
        if(! new File(files[i]).exists()) {
          throw new IllegalStateException(String.format("请先初始化AAS服务器用户名或密码"));
        }
      }
      SSHUtil ssh = new SSHUtil();
      ssh.connect(host, username, password, Integer.parseInt(port), null, null, true);
      SCPClient scp = ssh.createSCPClient();
      // domains.xml is pulled into memory rather than onto disk; 8192 is only the starting buffer
      // size.
      ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
      // Backslashes from a Windows client's File path are turned into slashes for the remote Linux
      // side.
      scp.get(new File(dir, "domains.xml").getPath().replace("\\", "/"), bos);
      Document doc = XmlUtil.read(new ByteArrayInputStream(bos.toByteArray()));
      for(Element ele: doc.getRootElement().element("DOMAINS").elements("DOMAIN")) {
        if(ele.attributeValue("NAME").equals(domainName)) {
          // The connection is closed before throwing, and the exception also ends processing of
          // any hosts after this one.
          ssh.close();
          throw new IllegalStateException(String.format("domain name %s already exists on %s",domainName, host));
        }
      }

      // The remote script receives the name, the port and the port plus one, for example mydomain
      // 6888 6889. dir is placed in the shell command as given.
      String cmd = String.format("cd %s/tools;sh domain-create.sh %s %s %s", dir, domainName, domainport, domainport + 1);
      List<String> stderr = new ArrayList<>();
      List<String> stdout = new ArrayList<>();
      if(! ssh.exec(cmd, stderr, stdout)) {
        System.err.println(String.format("%s 节点域创建失败:", host));
        for(String msg : stderr) System.out.println(msg);
        ssh.close();
        // This is break, not continue: after one failure, no further host is attempted.
        break;
      }

        String remoteDomainStore = new File(dir, String.format("domains/%s/store", domainName)).getPath();
        if(ssh.isUnixLike()) remoteDomainStore = remoteDomainStore.replace("\\", "/");
        // Both local store files are uploaded into the new domain's store directory on the remote
        // host.
        scp.put(files, remoteDomainStore);

        if(domainDir != null) {
        String domainPath = new File(dir, String.format("domains/%s", domainName)).getPath();
        String domainRealPath = new File(domainDir).getPath();
        domainPath = domainPath.replace("\\", "/");
        domainRealPath = domainRealPath.replace("\\", "/");
        // A trailing slash is ensured so that domainRealPath + domainName forms a path; for
        // example, /data and dom1 become /data/dom1.
        if(! domainRealPath.endsWith("/")) domainRealPath += "/";
        // mkdir -p creates the target, mv moves domains/<name> under it, and ln -s puts a link at
        // the old location pointing to the moved folder.
        cmd = String.format("mkdir -p %s;mv %s %s;ln -s %s %s", domainRealPath, domainPath, domainRealPath, domainRealPath + domainName, domainPath);
        stderr.clear();
        stdout.clear();
        if(! ssh.exec(cmd, stderr, stdout)) {
          System.err.println(String.format("%s 节点域创建失败:", host));
          for(String msg : stderr) System.out.println(msg);
          ssh.close();
          break;
        } else {
          if(copyCloudyAdmin) {
            // The result of this copy is ignored, so a missing war file does not mark the host as
            // failed.
            ssh.exec(String.format("cp %s/clustertool/AAS-cloudadmin-V9.0.war %s/lib", dir,domainRealPath + domainName), null, null);
          }
        }
      } else {
        if(copyCloudyAdmin) {
          // Without -domaindir, the war file goes straight into the domain's lib under the install
          // directory.
          ssh.exec(String.format("cp %s/clustertool/AAS-cloudadmin-V9.0.war %s/domains/%s/lib/", dir,dir, domainName), null, null);
        }
      }
      System.out.println(String.format("%s 节点创建域成功!", host));
      ssh.close();
    }
  }
}
