/*
 * Console helpers for an interactive command-line tool: they print plain, centered or underlined
 * lines, and prompt on System.in for strings, integers, ports, yes/no answers and paths, asking
 * again until the input passes each method's check. The prompting readers read byte by byte until
 * '\r' or '\n', and throw EOFException at end of input; readString also calls readFinished before
 * and after a line to discard leftover buffered bytes. File helpers test paths and application
 * layouts, create directories, take the last folder name from a path and run chmod.
 */
package com.fensalor.tools.domain;

import com.fensalor.util.StringManager;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * 域命令帮助类
 */
public class DomainUtil {
    /**
     * Platform line separator, read once from the line.separator system property.
     */
    public static final String LINE_SEP = System.getProperty("line.separator");
    /**
     * Message lookup used by readPath for its create-directory question, tip and error texts.
     */
    private static StringManager sm = StringManager.getManager();

    public static void println(String msg) {
        System.out.println(msg);
    }

    /**
     * 输出一行信息
     *
     * @param msg     输出信息
     * @param central 是否居中显示
     * @param length  总长度
     */
    public static void println(String msg, boolean central, int length) {
        int len = 0;
        int begin = 0;

        if (!central) {
            println(msg);
            return;
        }

        // Width in display columns from getLength, where wide characters count double.
        len = getLength(msg);
        // The message plus the two border bars must fit strictly inside the width; otherwise the
        // message is printed without centering.
        if (len + 2 >= length) {
            println(msg);
            return;
        }

        // Example: with length 20 and a 4-column message, begin is 8, and the line is '|', 7
        // spaces, the message, 7 spaces and '|', which is 20 columns in all.
        begin = (length - len) / 2;
        for (int i = 0; i <= length; i++) {
            if (i == 0 || i == length) {
                print("|");
            } else if (i == begin) {
                print(msg);
                // Skips the columns the message just filled; with the loop's own increment, the
                // next index is begin + len + 1.
                i += len;
            } else {
                print(" ");
            }
        }
        println("");
    }

    /**
     * Counts display columns rather than chars: one for each char up to 255 and two for each char
     * above, so "ab" plus two wide chars gives 6.
     */
    private static int getLength(String msg) {
        int len = 0;
        for (char ch : msg.toCharArray()) {
            if (ch > 255) {
                len += 2;
            } else {
                len++;
            }
        }
        return len;
    }

    /**
     * 输出一行信息
     *
     * @param msg         输出的信息
     * @param underline   是否加下划线
     * @param front_blank 后面是否加空行
     */
    public static void println(String msg, boolean underline, boolean front_blank) {
        System.out.println(msg);
        if (underline) {
            // Uses one dash for each char up to 255 and two for each wider char, the same rule as
            // getLength, so the underline spans the text as displayed.
            for (int i = 0; i < msg.length(); i++) {
                if (msg.charAt(i) > 255) {
                    print("--");
                } else {
                    print("-");
                }
            }
            println("");
        }
        // The extra empty line is printed after the message and its underline.
        if (front_blank) {
            println("");
        }
    }

    /**
     * 不换行输出信息
     *
     * @param msg 输出信息
     */
    public static void print(String msg) {
        System.out.print(msg);
    }

    /**
     * 读取整型值
     *
     * @param tips  读取整数时的提示信息
     * @param start 最小值
     * @param end   最大值
     * @return 整数值
     * @throws IOException
     */
    public static int readInt(String tips, int start, int end) throws IOException {
        // -1 means no default, so empty input is rejected and the prompt repeats.
        return readInt(tips, start, end, -1);
    }

    /**
     * 打印错误信息
     *
     * @param msg 错误信息
     */
    public static void err(String msg) {
        System.err.println(msg);
    }

    /**
     * 读取整型值
     *
     * @param tips        读取整数时的提示信息
     * @param start       最小值
     * @param end         最大值
     * @param default_val 默认值
     * @return 整数值
     * @throws IOException
     */
    public static int readInt(String tips, int start, int end, int default_val) throws IOException {
        int num = -1;

        do {
            // Passing null selects the String overload, because the boolean overload takes a
            // primitive, so no default text is substituted here.
            String conf = readString(tips, null);
            // 如果输入为空，并且有默认值，则使用默认值
            if (conf.length() == 0 && default_val != -1) {
                // -1 itself can never be returned as a default, since it is the no-default marker.
                num = default_val;
                break;
            }

            // isNumeric accepts the empty string, so the length check is what rejects blank input
            // when there is no default; signs and spaces fail the pattern.
            if (!isNumeric(conf) || conf.length() == 0) {
                continue;
            }

            // A digit string too large for an int makes Integer.valueOf throw
            // NumberFormatException, which propagates to the caller.
            num = Integer.valueOf(conf);
            // Out-of-range values prompt again; with start 1 and end 3, input 5 asks again and
            // input 2 is returned.
            if (num < start || num > end) {
                continue;
            }
            break;
        } while (true);

        return num;
    }

    /**
     * 读取字符串信息
     *
     * @param tips 提示信息
     * @return 字符串
     * @throws IOException
     */
    public static String readString(String tips) throws IOException {
        // The null literal resolves to the String overload, so empty input stays empty.
        return readString(tips, null);
    }

    /**
     * 读取字符串信息
     *
     * @param tips  提示信息
     * @param empty 字符串是否允许为空
     * @return 字符串
     * @throws IOException
     */
    public static String readString(String tips, boolean empty) throws IOException {
        String input = null;
        do {
            input = readString(tips);
            // Whitespace-only input counts as empty here; when empty is false it repeats the
            // prompt, but accepted input is returned untrimmed.
            if (input.trim().length() != 0 || empty) {
                break;
            }
        } while (true);
        return input;
    }

    /**
     * 读取字符串信息
     *
     * @param tips        读取的提示信息
     * @param default_val 默认值
     * @return 字符串
     * @throws IOException
     */
    public static String readString(String tips, String default_val) throws IOException {
        StringBuffer sb = new StringBuffer();
        print(tips);
        // Drops input already buffered before the prompt, so stale keystrokes are not taken as the
        // answer.
        readFinished();
        do {
            // Reads one byte at a time and casts it to char, so each byte becomes one char with no
            // charset decoding.
            int c = System.in.read();
            if (c == -1) {
                throw new EOFException();
            }
            char ch = (char) c;
            // Stops at the first '\r' or '\n'; the terminator itself is not stored.
            if (ch == '\n' || ch == '\r') {
                break;
            }
            sb.append(ch);
        } while (true);
        // Drops what remains buffered, such as the '\n' after a '\r', so it is not read as the
        // next empty answer.
        readFinished();

        // The default replaces only fully empty input; whitespace-only input is returned as typed.
        if (default_val != null && sb.length() == 0) {
            sb.append(default_val);
        }
        return sb.toString();
    }

    /**
     * Prompts until the path exists, or until the user agrees to create it and mkdirs succeeds; it
     * returns the text as entered, or the default.
     */
    public static String readPath(String tips, String default_val) throws IOException {
        String path = null;
        do {
            path = readString(tips, default_val);
            if (isValidPath(path)) {
                break;
            } else {
                // 如果输入的目录不存在
                if (!readBoolean(sm.get("main.util.directory.question"))) {
                    // 用户不创建目录，重新输入
                    println(sm.get("main.util.directory.tips"), false, true);
                    continue;
                }
                // A false result from mkdirs prints the error message and goes back to the path
                // prompt.
                if (!makeDir(path)) {
                    println(sm.get("main.util.directory.error"), false, true);
                    continue;
                } else {
                    break;
                }
            }
        } while (true);
        return path;
    }

    /**
     * 读取端口值
     *
     * @param tips 读取端口的提示信息
     * @return
     * @throws IOException
     */
    public static int readPort(String tips) throws IOException {
        String input = null;
        int num = -1;

        do {
            input = readString(tips);
            // Anything other than digits prompts again; empty input passes isNumeric and is caught
            // by the trim check below.
            if (!isNumeric(input)) {
                continue;
            }
            if (input.trim().length() > 0) {
                num = Integer.valueOf(input);
                // Accepts 0 through 65535, the TCP/UDP port range; other numbers prompt again.
                if (num >= 0 && num <= 65535) {
                    break;
                }
            }
        } while (true);

        return num;
    }

    /**
     * 读取端口值
     *
     * @param tips        读取端口的提示信息
     * @param default_val 默认值
     * @return
     * @throws IOException
     */
    public static int readPort(String tips, String default_val) throws IOException {
        String input = null;
        int port = -1;

        do {
            // With a default, empty input becomes the default text, which then goes through the
            // same digit and range checks.
            input = readString(tips, default_val);
            if (!isNumeric(input)) {
                continue;
            }
            if (input.trim().length() > 0) {
                port = Integer.valueOf(input);
                if (port >= 0 && port <= 65535) {
                    break;
                }
            }
        } while (true);

        return port;
    }

    /**
     * 读取布尔值
     *
     * @param tips 提示信息
     * @return
     * @throws IOException
     */
    public static boolean readBoolean(String tips) throws IOException {
        // No default is allowed, so an empty answer prompts again.
        return readBoolean(tips, false, false);
    }

    /**
     * 读取布尔值
     *
     * @param tips 提示信息
     * @return
     * @throws IOException
     */
    public static boolean readBoolean(String tips, boolean default_val) throws IOException {
        return readBoolean(tips, true, default_val);
    }

    /**
     * 读取布尔值
     *
     * @param tips 提示信息
     * @param has  是否有默认值
     * @return
     * @throws IOException
     */
    private static boolean readBoolean(String tips, boolean has, boolean default_val) throws IOException {
        StringBuffer sb = new StringBuffer();
        boolean flag = false;
        print(tips + " (Y|N): ");
        do {
            // Clears the previous attempt so that each answer is judged on its own.
            sb.setLength(0);
            do {
                int c = System.in.read();
                if (c == -1) {
                    throw new EOFException();
                }
                char ch = (char) c;
                if (ch == '\n' || ch == '\r') {
                    break;
                }
                sb.append(ch);
            } while (true);
            // Nothing is discarded before the first read here; only bytes left over after each
            // line are dropped.
            readFinished();

            // Matches y, yes, n or no in any case and without trimming, so " y" is not accepted.
            if (sb.toString().equalsIgnoreCase("y") || sb.toString().equalsIgnoreCase("yes")) {
                flag = true;
                break;
            } else if (sb.toString().equalsIgnoreCase("n") || sb.toString().equalsIgnoreCase("no")) {
                flag = false;
                break;
            }
            // Empty input yields the default only when has is true; otherwise it falls through to
            // the reprompt.
            if (sb.length() == 0 && has) {
                flag = default_val;
                break;
            }
            // After any unrecognised answer, prompts again with the full-word hint.
            print(tips + " (yes|no): ");
        } while (true);

        return flag;
    }

    /**
     * 将读入流中的多余信息读取掉
     *
     * @throws IOException
     */
    public static void readFinished() throws IOException {
        // Drops buffered bytes that System.in reports as available; when none are reported, it
        // returns without reading.
        for (int i = 0; i < System.in.available(); i++) {
            System.in.read();
        }
    }

    /**
     * 判断指定路径是否有效
     *
     * @param dir
     * @return
     */
    public static boolean isValidPath(String dir) {
        // Only checks existence, so a plain file counts as valid as well as a directory.
        File f = new File(dir);
        return f.exists();
    }

    /**
     * 判断指定路径是否是一个有效的 J2EE 应用
     * 1. 包含 WEB-INF 目录并且有 web.xml 文件.
     * 2. 包含 META-INF 目录并且有 application.xml 文件.
     *
     * @param dir
     * @return
     */
    public static boolean isValidJ2EEApp(String dir) {
        File f = new File(dir);
        if (!f.exists()) {
            return false;
        }

        // For a directory, WEB-INF decides when it is present: its web.xml alone settles the
        // answer, and META-INF is not consulted.
        if (f.isDirectory()) {
            File WEB_INF = new File(f, "WEB-INF");
            if (WEB_INF.exists()) {
                File web_xml = new File(WEB_INF, "web.xml");
                return web_xml.exists();
            }

            File META_INF = new File(f, "META-INF");
            if (META_INF.exists()) {
                File app_xml = new File(META_INF, "application.xml");
                return app_xml.exists();
            }
        } else {
            // A plain file is judged by its name suffix alone; its contents are not opened.
            String name = f.getName();
            return (name.endsWith("war") || name.endsWith(".ear"));
        }

        return false;
    }

    /**
     * 创建一个指定的目录
     *
     * @param dir
     * @return
     */
    public static boolean makeDir(String dir) {
        File f = new File(dir);
        // Also creates missing parent directories; returns false if the directory could not be
        // created, including when it already exists.
        return f.mkdirs();
    }

    /**
     * 判断是否是有效的端口
     *
     * @param port
     * @return
     */
    public static boolean isValidPort(int port) {
        int p = -1;
        try {
            p = Integer.valueOf(port);
        } catch (Throwable t) {
        }

        // Valid ports are 0 through 65535 inclusive, so 65536 and -1 both give false.
        return p >= 0 && p <= 65535;
    }

    /**
     * 获取路径中最后一级目录的名称
     *
     * @param path
     * @return
     */
    public static String getFolderName(String path) {
        // Example: for "/opt/domains/d1/", File drops the trailing slash and gives the parent
        // "/opt/domains", which is then cut off together with its separator, leaving "d1/" and
        // finally "d1".
        String base = path;
        File root = new File(base);
        String parent = root.getParent();

        // Strips the parent only when the path text starts with it; a bare name such as "d1" has
        // no parent and goes on unchanged.
        int pos = parent == null ? -1 : base.indexOf(parent);
        if (pos == 0) {
            base = base.substring(parent.length() + 1);
        }
        // Removes one trailing separator of either kind.
        if (base.endsWith("\\") || base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    /**
     * 判断字符串是否是数字
     *
     * @param str
     * @return
     */
    public static boolean isNumeric(String str) {
        // The pattern allows zero digits, so the empty string counts as numeric; only ASCII 0-9
        // match, so signs and spaces fail.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Only checks that the path exists.
     */
    public static boolean isValidTemplateFile(String file) {
        File f = new File(file);
        return f.exists();
    }

    public static boolean changePermission(String perm, String dir) {

        // 以参数数组方式执行，避免路径中的空格等字符拆分参数
        String[] cmd = new String[] {"chmod", "-R", perm, dir};
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            // Blocks until chmod finishes; the exit value is not read, so true means the command
            // ran to the end, not that every permission changed.
            process.waitFor();
            return true;
        } catch (IOException e) {
            // A failure to start the chmod process, or an interrupted wait, gives false.
            return false;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
