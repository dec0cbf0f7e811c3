/*
 * Deletes a local domain named by -n, after making sure its process is not running. When the
 * domain folder resolves to a separate directory, that directory is removed too. The pid comes
 * from DomainUtil and is checked with ShellUtil.ps. The link target is read before
 * DomainExecutorAuto removes the domain.
 */
package com.fensalor.tools.domain;

import com.fensalor.tools.util.CMDArgsUtil;
import com.fensalor.tools.util.FileUtil;
import com.fensalor.tools.util.ShellUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class DeleteDomain {
  static boolean unixLike = !Pattern.compile(".*windows.*", Pattern.CASE_INSENSITIVE).matcher(System.getProperty("os.name")).find();
  public static void main(String[] args) throws Exception {
    Map<String, String> pair = CMDArgsUtil.parse(args);
    if(pair.size() == 0) {
      String help = "delete-domain使用说明：\n";
      help += "\t-n 删除域的名";
      System.out.println(help);
      return;
    }
    Map<String, String> msgs = new HashMap<>();
    msgs.put("-n", "ssh 删除域的名字不能为空");
    for(Map.Entry<String, String> ent: msgs.entrySet()) {
      String key = ent.getKey();
      String msg = ent.getValue();
      if(pair.get(key) == null) {
        System.out.println(msg);
        return;
      }
    }
    String aasHome = System.getProperty("com.fensalor.home");
    String domainName = pair.get("-n") == null ? "mydomain" : pair.get("-n");
    ShellUtil shell = new ShellUtil();
    try {
      int pid = com.fensalor.tools.util.DomainUtil.getPid(aasHome, domainName);
      // A pid of zero or less counts as no recorded process, so the running check is skipped.
      if(pid > 0) {
        if(shell.ps(pid)) {
          throw new IllegalStateException("domain is running");
        }
      }
      String realPath = shell.symLink(new File(String.format("%s/domains/%s", aasHome, domainName)));
      DomainExecutorAuto domainExecutor = new DomainExecutorAuto();
      int result = domainExecutor.executeRemove(domainName);
      // The resolved directory is deleted only after a zero result, so a failed removal keeps the
      // data.
      if(result == 0 && realPath != null) {
        FileUtil.del(new File(realPath));
      }
    } finally {
      shell.close();
    }
  }
}
