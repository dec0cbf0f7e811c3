/*
 * Creates a new application-server domain on the local machine from the command line. main turns
 * the arguments into an option map, prints usage when none are given, and requires -n. It then
 * passes the name, port, optional target directory and copy flag to create, with the home
 * directory taken from the com.fensalor.home system property. create checks the default domain's
 * user and group stores and refuses a name already in domains.xml. It then runs
 * DomainExecutorAuto, copies the stores and optional war file into the new domain, and, if a
 * directory was given, moves the domain there and links it back.
 */
package com.fensalor.tools.domain;

import com.fensalor.tools.util.CMDArgsUtil;
import com.fensalor.tools.util.FileUtil;
import com.fensalor.tools.util.ShellUtil;
import com.fensalor.tools.util.XmlUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Element;

/**
  <b>功能：</b>创建域<br>
**/
public class CreateDomain {
  /**
   * True unless the os.name property contains "windows" in any letter case.
   */
  static boolean unixLike = !Pattern.compile(".*windows.*", Pattern.CASE_INSENSITIVE).matcher(System.getProperty("os.name")).find();
  public static void main(String[] args) throws Exception {
    List<String> argsList = Arrays.asList(args);
    // Each bare -c is expanded into the pair "-c true" so the option carries a value; the new
    // array is sized one longer than the input to hold the added element.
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
    // With no parsed options at all, such as an empty command line, the program only prints usage
    // and returns.
    if(pair.size() == 0) {
      String help = "create-domain使用说明：\n";
      help += "\t-n 创建域的名字\n";
      help += "\t-p 创建域的端口(默认6888)\n";
      help += "\t-d 域所在目录(默认为AAS安装目录下的domains目录)";
      help += "\n\t-c 复制AAS-cloudadmin-V9.0.war到域的lib目录,不加则不会复制,作为参数标志不带参数值";
      System.out.println(help);
      return;
    }
    Map<String, String> msgs = new HashMap<>();
    msgs.put("-n", "ssh 创建域的名字不能为空");
    // Every key in msgs must be present; the first missing one prints its message and stops the
    // program.
    for(Map.Entry<String, String> ent: msgs.entrySet()) {
      String key = ent.getKey();
      String msg = ent.getValue();
      if(pair.get(key) == null) {
        System.out.println(msg);
        return;
      }
    }
    String domainName = pair.get("-n") == null ? "mydomain" : pair.get("-n");
    // The security port is always the next port up, so the default 6888 gives 6889.
    int domainPort = Integer.parseInt(pair.get("-p") == null ? "6888" : pair.get("-p"));
    String domainDir = pair.get("-d");
    // Boolean.parseBoolean yields true only for "true" in any letter case, and a missing -c means
    // false.
    boolean copyCloudyAdmin = Boolean.parseBoolean((pair.get("-c") == null ? "false" : pair.get("-c")));
    create(System.getProperty("com.fensalor.home"), domainDir, domainName, domainPort, domainPort + 1, copyCloudyAdmin);
  }
  public static void create(String aasHome, String domaindir, String domainName, int domainPort, int domainSecurityPort, boolean copyCloudyAdmin) throws Exception {
    // The new domain's user and group stores are copied from the default mydomain, so both files
    // must already exist.
    File mydomainDir = new File(aasHome, "domains/mydomain");
    String[] files = new String[] {new File(mydomainDir, "store/users.db").getPath(), new File(mydomainDir, "store/groups.db").getPath()};
    for(int i = 0; i < files.length; i++) {
      if(! new File(files[i]).exists()) {
        throw new IllegalStateException(String.format("请先初始化AAS服务器用户名或密码"));
      }
    }
    Document doc = XmlUtil.read(new File(aasHome, "domains.xml"));
    // Names are compared exactly, so a name differing only in letter case passes this check.
    for(Element ele: doc.getRootElement().element("DOMAINS").elements("DOMAIN")) {
      if(ele.attributeValue("NAME").equals(domainName)) {
        throw new IllegalStateException(String.format("domain name %s already exists",domainName));
      }
    }
    DomainExecutorAuto domainExecutor = new DomainExecutorAuto();
    // A non-zero result ends the JVM with status 1 before any files are copied.
    int rst = domainExecutor.executeCreate(domainName, domainPort, false, domainPort + 1);
    if(rst != 0) {
      System.out.println("域创建失败");
      System.exit(1);
    } else {
      if(copyCloudyAdmin) {
        File cloudFile = new File(String.format("%s/clustertool", aasHome));
        File cloudDstFile = new File(String.format("%s/domains/%s/lib", aasHome, domainName));
        FileUtil.copy(cloudFile, "AAS-cloudadmin-V9.0.war", cloudDstFile, null);
      }
      // The source directory is the parent of each store file, mydomain/store, and the destination
      // is domains/<name>/store.
      FileUtil.copy(new File(files[0]).getParentFile(), "users.db", new File(aasHome, String.format("domains/%s/store", domainName)), null);
      FileUtil.copy(new File(files[1]).getParentFile(), "groups.db", new File(aasHome, String.format("domains/%s/store", domainName)), null);
      // With a target directory, the domain folder is copied there and the original is deleted. A
      // link is then created at the old place so domains/<name> still resolves.
      if(domaindir != null) {
        FileUtil.copy(new File(aasHome, "domains"), domainName, new File(domaindir), null);
        FileUtil.del(new File(aasHome, String.format("domains/%s", domainName)));
        ShellUtil shell = new ShellUtil();
        try {
          if(ShellUtil.unixLike) {
            shell.exec(String.format("ln -s \"%s/%s\" \"%s/domains/%s\"", domaindir, domainName, aasHome, domainName));
          } else {
            // mklink takes backslash paths, so forward slashes are converted before the junction
            // command is built.
            aasHome = aasHome.replace("/", File.separator);
            domaindir = domaindir.replace("/", File.separator);
            shell.exec(String.format("mklink /j \"%s\\domains\\%s\" \"%s\\%s\"", aasHome, domainName, domaindir, domainName));
          }
        } finally {
          shell.close();
        }
      } else {
        // Only the branch without a target directory ends the JVM explicitly, with status 0.
        System.exit(0);
      }
    }
  }



}
