/*
 * Deletes a named domain on remote Linux hosts over SSH. For each host it lists the remote domains
 * directory to find a symbolic link for the domain and reads the domain's listening port from its
 * config file. It refuses to go on if a process listening on that port holds the domain log open.
 * It then runs tools/domain-delete.sh and renames the link target to a .bak directory instead of
 * deleting it. The stdout and stderr lists are shared across hosts and cleared before each
 * command, and a failed delete script stops the loop.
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

import org.dom4j.Element;

/**
  <b>功能：</b>删除域
 **/
public class DeleteDomainSSH extends AbsSSHConnector {
  /**
   * Describes a domain entry that is a symbolic link: name is the entry under domains and path is
   * its link target.
   */
  static class DomainInfo {
    // 其他文件夹情况自行创建扩展
    String name;
    String path;
    boolean symbolLink;
  }
  public static void main(String[] args) throws Exception {
    new DeleteDomainSSH().execute(args);
  }
  @Override
  public void execute(String[] args) throws Exception {
    Map<String, String> pair = CMDArgsUtil.parse(args);
    if(pair.size() == 0) {
      String help = "delete-domain-ssh使用说明(只支持远程操作linux系统)：\n";
      help += "\t-u ssh远程连接用户名\n";
      help += "\t-p ssh远程连接密码\n";
      help += "\t-h ssh远程连接主机列表，多个主机使用\",\"分隔\n";
      help += "\t-d AAS安装目录\n";
      help += "\t-P ssh远程端口(默认22)";
      help += "\n\t-n 待删除域的名字";
      System.out.println(help);
      return;
    }
    Map<String, String> msgs = new HashMap<>();
    msgs.put("-d", "AAS安装目标目录不能为空");
    msgs.put("-n", "删除域名字不能为空");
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
    String[] hosts = getHosts().split(",");
    String dir = pair.get("-d");
    String port = pair.get("-P") == null ? "22" : pair.get("-P");
    String domainName = pair.get("-n");
    List<String> stderr = new ArrayList<>();
    List<String> stdout = new ArrayList<>();
    for(String host: hosts) {
      SSHUtil ssh = new SSHUtil();
      ssh.connect(host, username, password, Integer.parseInt(port), null, null, true);
      SCPClient scp = ssh.createSCPClient();
      // A failed listing is only reported; stdout then has nothing to match, so no link target is
      // renamed later.
      String cmd = "ls -l " + new File(dir, "domains").toString().replace("\\", "/");
      stderr.clear();
      stdout.clear();
      if(! ssh.exec(cmd, stderr, stdout)) {
        System.out.println(String.format("%s节点获取域信息失败:", host));
        for (String line: stderr) {
          System.out.println("\t" + line);
        }
      }
      List<DomainInfo> domainInfos = new ArrayList<>();
      for (String line: stdout) {
        // In ls -l output a leading l marks a symbolic link, and only such entries point to a
        // separate directory.
        if(! line.startsWith("l")) continue;
        // Collapsing " -> " makes the link the last space-separated token. For example, "... dom1
        // -> /data/dom1" ends in "dom1->/data/dom1", which gives name dom1 and path /data/dom1.
        line = line.replace(" -> ", "->");
        DomainInfo info = new DomainInfo();
        info.symbolLink = true;
        String[] parts = line.split(" ");
        String name = parts[parts.length - 1];
        info.name = name.split("->")[0].trim();
        info.path = name.split("->")[1].trim();
        if(domainName.equals(info.name)) {
          domainInfos.add(info);
          // At most one entry is kept: the first link whose name equals the domain.
          break;
        }
      }
      // Cleared so that the running check below counts only lines from the lsof command.
      stdout.clear();
      String confFile = String.format("%s/domains/%s/config/fensalor.conf", dir, domainName);
      ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
      scp.get(confFile, bos);
      // The XPath picks the Port ATTRIBUTE of the element whose CLASS is com.fensalor.net.Muxer,
      // and its VALUE is the domain port.
      Element attr = (Element)XmlUtil.read(new ByteArrayInputStream(bos.toByteArray())).selectSingleNode("//*[@CLASS='com.fensalor.net.Muxer']/ATTRIBUTE[@NAME='Port']");
      String domainPort = attr.attributeValue("VALUE");
      // 监听域端口的进程同时打开了域日志，说明域正在运行
      if(ssh.exec(String.format("pid=`lsof -iTCP:%s -sTCP:LISTEN -t`;lsof -t %s/domains/%s/logs/fensalor.log.0 | grep $pid", domainPort, dir, domainName), null, stdout)
        && stdout.size() == 1) {
        // The domain counts as running when the command succeeds and grep prints exactly one line,
        // meaning the listener's pid also holds logs/fensalor.log.0 open.
        throw new IllegalStateException(String.format("the domain %s is running on %s", domainName, host));
      }

      cmd = String.format("cd %s/tools;sh domain-delete.sh %s;", dir.replace("\\", "/"), domainName);
      stderr.clear();
      stdout.clear();
      if(! ssh.exec(cmd, stderr, stdout)) {
        System.out.println(String.format("%s 节点域%s删除失败:", host, domainName));
        for (String line: stderr) {
          System.out.println("\t" + line);
        }
        ssh.close();
        // break ends the whole host loop, so the remaining hosts are not processed.
        break;
      }
      for(DomainInfo info: domainInfos) {
        if(ssh.isUnixLike()) {
          // linux家族
          cmd = String.format("mv %s %s", info.path, info.path + "_" + (System.currentTimeMillis() / 1000) + ".bak");
          // The link target is renamed to <path>_<seconds since epoch>.bak rather than deleted,
          // and only when the remote reports a Unix-like system.
          ssh.exec(cmd, null, null);
        }
      }
      System.out.println(String.format("%s 节点域%s删除成功", host, domainName));
      ssh.close();
    }
  }
}
