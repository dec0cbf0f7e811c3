package com.fensalor.tools.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Shell Util
 */
public class ShellUtil {

    /**
     * True for any OS whose name does not contain "windows", case-insensitively.
     */
    public static final boolean unixLike = !Pattern.compile(".*windows.*", Pattern.CASE_INSENSITIVE).matcher(System.getProperty("os.name")).find();
    private static final String FLAG = "echo...ohce";

    private Process process;

    public static void main(String[] args) throws Exception {
        String method = args[0];
        ShellUtil.class.getMethod(method);
    }

    /**
     * Keeps one shell process open so state such as cd persists between exec calls; stderr is
     * merged into stdout.
     */
    public ShellUtil() throws IOException {
        ProcessBuilder pb = new ProcessBuilder(unixLike ? "/bin/bash" : "cmd");
        pb.redirectErrorStream(true);
        process = pb.start();
    }

    /**
     * Appends an echo of FLAG after the command and reads lines until the marker appears, so a
     * command that never ends blocks forever.
     */
    public String exec(String cmd) throws IOException {
        Charset charset = Charset.forName("utf-8");
        if (unixLike) {
            // The command runs in the shell itself, not a subshell, so a cd lasts; the marker
            // echo on its own line runs even if the command fails.
            cmd = String.format("%s\necho %s\n", cmd, FLAG);
        } else {
            cmd = String.format("%s & echo %s\n", cmd, FLAG);
            charset = Charset.forName("gbk");
        }
        process.getOutputStream().write(cmd.getBytes(charset));
        process.getOutputStream().flush();
        String line;
        // read info
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), charset));
        StringBuilder s = new StringBuilder();
        while (true) {
            line = reader.readLine();
            // readLine returns null if the shell exits, which throws NullPointerException here.
            if (line.equals(FLAG)) {
                if (!unixLike) {
                    // cmd echoes the typed input, so text up to and including the first FLAG
                    // occurrence, the echoed command line, is cut off.
                    String r = s.substring(s.indexOf(FLAG) + FLAG.length());
                    if (r.startsWith("\n")) {
                        r = r.substring(1);
                    }
                    return r;
                } else {
                    return s.toString();
                }
            } else {
                s.append(line).append("\n");
            }
        }
    }

    public void cd(String dir) throws IOException {
        if (!unixLike) {
            // "/d" lets cmd switch drive letters as well as directories.
            exec(String.format("cd /d %s", dir));
        } else {
            exec(String.format("cd '%s'", dir.replace("'", "'\\''")));
        }
    }

    public boolean ps(int pid) throws IOException {
        try {
            if (!unixLike) {
                String msg = exec(String.format("tasklist /NH /FI \"PID eq %s\"", pid));
                List<String> parts = Arrays.asList(msg.split("\\n"));
                // tasklist prints the matching process on the last line when found, so only that
                // line is checked for the pid.
                if (parts.get(parts.size() - 1).contains("" + pid)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                String msg = exec(String.format("lsof -t -p %s", pid));
                if (msg.endsWith("\n")) {
                    msg = msg.substring(0, msg.length() - 1);
                }
                // lsof -t prints only the pid, so a match means the process exists.
                if (!msg.equals("" + pid)) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }

    }

    public void kill(int pid) throws IOException {
        if (!unixLike) {
            exec(String.format("taskkill /f /pid %s", pid));
        } else {
            exec(String.format("kill -9 %s", pid));
        }
    }

    public boolean lsof(int port) throws IOException {
        try {
            if (!unixLike) {
                String msg = exec(String.format("netstat -ano | findstr \"LISTEN\" | findstr \"%s\"", port));
                // The pid is the last whitespace-separated field of each netstat line.
                // The findstr filter matches the port as a substring, so the local address must end
                // with the exact port and the pid is checked with ps before reporting the port as in use.
                for (String line : msg.split("\\n")) {
                    String[] parts = line.trim().split("\\s+");
                    String pid = parts[parts.length - 1];
                    if (parts.length >= 2 && parts[1].endsWith(":" + port) && ps(Integer.parseInt(pid))) {
                        return true;
                    }
                }
                return false;
            } else {
                String msg = exec(String.format("lsof -iTCP:%s -sTCP:LISTEN -t", port));
                if (msg.endsWith("\n")) {
                    msg = msg.substring(0, msg.length() - 1);
                }
                try {
                    int pid = Integer.parseInt(msg.split("\n")[0].trim());
                    if (pid > 0) {
                        return true;
                    }
                } catch (Exception e) {

                }
                return false;
            }

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the link target, or null when the file is not a link or no matching line is found.
     */
    public String symLink(File file) throws IOException {
        if (unixLike) {
            String msg = exec(String.format("ls -l %s", file.getAbsolutePath().replace("\\", "/")));
            // ls -l output starting with "l" marks a symbolic link (an "ls: cannot access" error too,
            // hence the arrow); the target follows "->".
            if (msg.startsWith("l") && msg.contains(" -> ")) {
                msg = msg.replace(" -> ", "->");
                String[] parts = msg.split(" ");
                String name = parts[parts.length - 1];
                return name.split("->")[1].trim();
            }
        } else {
            String msg = exec(String.format("dir %s | findstr \"%s\"", file.getParentFile().getAbsolutePath().replace("/", "\\"), file.getName()));
            for (String line : msg.split("\n")) {
                String[] parts = line.split("  ");
                if (line.contains("<SYMLINK>") || line.contains("<JUNCTION>") || line.contains("<SYMLINKD>")) {
                    String fileInfo = parts[parts.length - 1];
                    String name = fileInfo.substring(0, fileInfo.indexOf(" [")).trim();
                    // dir shows a link target in square brackets after the name.
                    String path = fileInfo.substring(fileInfo.indexOf(" [") + 2, fileInfo.lastIndexOf("]"));
                    if (name.equals(file.getName())) {
                        return path;
                    }
                }
            }
        }
        return null;
    }

    public void close() throws IOException {
        process.destroy();
    }
}
