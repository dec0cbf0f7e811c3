/*
 * Interactive console tool that installs or removes the server as an operating system service.
 * main parses options into static fields, checkProfile fills in defaults, and the profile is
 * printed and confirmed; answering no asks for each value again. The user then picks an OS key,
 * which selects an Installer through InstallerFactory, and buildArg gives it either the Windows
 * argument set or the path of a generated service script. All state lives in static fields shared
 * by these steps, so the calls depend on the order main makes them. cleanup removes the domain's
 * .tmp directory even when installation throws.
 */
package com.fensalor.tools.osservice;

import com.fensalor.server.Version;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringManager;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

public class Main {

	private static String serverroot;
	private static String username;
	private static String password;
	private static String url;
	private static String domainhome;
	private static StringManager sm = StringManager.getManager();
	/**
	 * Set only by generateServiceScript, so it stays null when uninstalling on a non-Windows
	 * system.
	 */
	private static String serviceFilePath;
	
    /**
     * Stays true unless -uninstall is given; uninstall skips most defaults and script generation.
     */
    private static boolean install = true;
    private static String servicename;
    private static String classpath;
    /**
     * The -D and -X options are kept verbatim and passed only to the Windows installer.
     */
    private static List<String> sysProps = new ArrayList<String>();
    private static List<String> jvmX = new ArrayList<String>();
    
	public static void main(String[] args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-s")) {
				// Options that take a value consume the next argument through the pre-increment; a
				// missing value calls usage, which exits the program.
				if (i + 1 < args.length)
					serverroot = args[++i];
				else
					usage();
			} else if (args[i].equals("-d")) {
				if (i + 1 < args.length)
					domainhome = args[++i];
				else
					usage();
			} else if (args[i].equals("-u")) {
				if (i + 1 < args.length)
					username = args[++i];
				else
					usage();
			} else if (args[i].equals("-p")) {
				if (i + 1 < args.length)
					password = args[++i];
				else
					usage();
			} else if (args[i].equals("-url")) {
				if (i + 1 < args.length)
					url = args[++i];
				else
					usage();
			} else if (args[i].equals("-name")) {
				if (i + 1 < args.length)
					servicename = args[++i];
				else
					usage();
			} else if (args[i].equals("-cp") || args[i].equals("-classpath")) {
		    	 if(i + 1 < args.length)
		    		 classpath = args[++i];
		    	 else
		    		 usage();
			} else if (args[i].equals("-uninstall")){
				install = false;
			} else if (args[i].startsWith("-D")){
				sysProps.add(args[i]);
			} else if (args[i].startsWith("-X")){
				jvmX.add(args[i]);
			} else if (args[i].equals("-h") || args[i].equals("--help")) {
				usage();
			} else if (args[i].equals("-server")){
				// accepted and ignored
			} else {
				// An unknown option is reported and skipped, and parsing continues.
				System.out.println("Unknowned option: " + args[i]);
			}
		}
		// Defaults must be filled before they are printed, and confirmation may replace them
		// before the installer is built.
		checkProfile();
		printProfile();
		confirmProfile();
		try{
			runInstallService();
		}finally{
			cleanup();
		}
	}

	/**
	 * Accepts only y, n, yes or no in any case, or a blank line, which counts as yes; any other
	 * input clears the buffer and asks again. Only n or no leads to inputProfile.
	 */
	private static void confirmProfile() throws IOException {
		System.out.print(sm.get("install.service.profile.confirm") + " ");
		StringBuffer sb = new StringBuffer();
		while(true){
			char ch = readChar();
			// Dropping CR lets CRLF line endings behave like LF.
			if(ch == '\r')
				continue;
			if(ch == '\n'){
				String input = sb.toString();
				if("y".equalsIgnoreCase(input) || "n".equalsIgnoreCase(input) ||
				   "yes".equalsIgnoreCase(input) || "no".equalsIgnoreCase(input) ||
				   input.trim().length() == 0)
					break;
				sb.setLength(0);
				System.out.print(sm.get("input.again"));
			}
			else{
				sb.append(ch);
			}
		}
		System.out.println("");
		String confirm = sb.toString();
		if("n".equalsIgnoreCase(confirm) || "no".equalsIgnoreCase(confirm))
			inputProfile();
	}

	/**
	 * Reads one byte, so non-ASCII input arrives byte by byte; end of input throws EOFException,
	 * which ends the prompt loops instead of leaving them spinning.
	 */
	private static char readChar() throws IOException {
		int c = System.in.read();
		if (c == -1)
			throw new EOFException();
		return (char)c;
	}

	private static void inputProfile() throws IOException {
		println(sm.get("input.profile"),true,true);
		// Each prompt offers the current value as its default; only the domain home and URL are
		// validated, and the other values are taken as typed.
		domainhome = read(sm.get("install.service.domainhome",domainhome),domainhome,new Validator(Validator.DOMAINHOME));
		servicename = read(sm.get("install.service.servicename",servicename),servicename,null);
		username = read(sm.get("install.service.username",username),username,null);
		password = read(sm.get("install.service.password",password),password,null);
		url = read(sm.get("install.service.url",url),url,new Validator(Validator.URL));
		System.out.println("");
	} 

	/**
	 * Loops until there is no validator, the line is blank, or the validator accepts it. A blank
	 * line, including one of only spaces, returns defaultValue; for example pressing Enter at a
	 * username prompt whose default is "admin" returns "admin". Other input is returned untrimmed.
	 */
	private static String read(String title, String defaultValue, Validator validator) throws IOException {
		System.out.print(title + " > ");
		StringBuffer sb = new StringBuffer();
		String input = null;
		while(true){
			char ch = readChar();
			if(ch == '\r')
				continue;
			if(ch == '\n'){
				input = sb.toString();
				if(validator == null
					|| input.trim().length() == 0
					|| validator.validate(input))
					break;
				else{
					input = null;
					sb.setLength(0);
					System.out.print(sm.get("input.again"));
				}
			} else{
				sb.append(ch);
			}
		}
		if(input.trim().length() == 0){
			input = defaultValue;
		}
		return input;
	}

	private static void printProfile() {
		String line = "-----------------------------------------------------------";
		System.out.println(line);
		// Banner lines are centred between bars across the width of the dashed line, which is 59
		// columns.
		println(sm.get("install.service.title"),true,line.length());
		println(sm.get("main.version.name") + Version.PRODUCT + " " +Version.VERSION,true,line.length());
		println("",true,line.length());
		println(sm.get("main.version.company"),true,line.length());
		println(sm.get("main.version.copyright"),true,line.length());
		System.out.println(line);
		System.out.println(sm.get("install.service.desc"));
		System.out.println("");
		println(sm.get("install.service.profile"),true,true);
		System.out.println(sm.get("install.service.domainhome",domainhome));
		System.out.println(sm.get("install.service.servicename",servicename));
		System.out.println(sm.get("install.service.username",username));
		System.out.println(sm.get("install.service.password",password));
		System.out.println(sm.get("install.service.url",url));
		if(classpath != null)
			System.out.println(sm.get("install.ntservice.classpath",classpath));
		if(sysProps.size() > 0)
			System.out.println(sm.get("install.ntservice.sysprops",extractToString(sysProps)));
		if(jvmX.size() > 0)
			System.out.println(sm.get("install.ntservice.jvmX",extractToString(jvmX)));
		System.out.println("");
	}

	/**
	 * Joins the entries with one space each, leaving a trailing space.
	 */
	private static String extractToString(List<String> list) {
		StringBuffer sb = new StringBuffer();
		Iterator<String> ite = list.iterator();
		while(ite.hasNext()){
			sb.append(ite.next() + " ");
		}
		return sb.toString();
	}

	private static void cleanup() {
		// Removes the directory in which generateServiceScript writes the service script.
		FileUtil.removeDir(new File(domainhome,".tmp"),false);
	}

	/**
	 * The installer must receive init before run, and buildArg must run after the OS choice
	 * because its output depends on the installer type.
	 */
	private static void runInstallService() throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		String osName = chooseOS();
		Installer installer = InstallerFactory.newInstance(osName);
		String[] args = buildArg(installer);
		installer.init(args,install);
		installer.run();
		
	}

	private static String[] buildArg(Installer installer) throws IOException {
		String[] args = null;
		if(installer instanceof WindowsInstaller){
			// On install, the Windows installer gets servicename, serverroot, domainhome and
			// classpath, then every -D option, then every -X option; with one of each that is 6
			// entries. On uninstall it gets only the four base entries.
			String[] argsB = new String[]{ servicename, serverroot, domainhome, classpath };
			if(install){
				String[] argsD = sysProps.toArray(new String[sysProps.size()]);
				String[] argsX = jvmX.toArray(new String[jvmX.size()]);
				args = new String[argsB.length + argsD.length + argsX.length];
				System.arraycopy(argsB, 0, args, 0, argsB.length);
				System.arraycopy(argsD, 0, args, argsB.length, argsD.length);
				System.arraycopy(argsX, 0, args, argsB.length + argsD.length, argsX.length);
			}
			else{
				args = argsB;
			}
		}
		else{
			// Other systems get the script path and the service name; the script exists only on
			// install, so on uninstall the first entry is null.
			if(install) generateServiceScript();
			args = new String[] {serviceFilePath,servicename};
		}
		return args;
	}

	/**
	 * Reads lines until one is a key from installer.properties. A '0' typed anywhere exits at once
	 * with status 1, so a key containing 0 cannot be entered.
	 */
	private static String chooseOS() throws IOException {
		printOSInfo();
		StringBuffer sb = new StringBuffer();
		while(true){
			char ch = readChar();
			if(ch == '\r')
				continue;
			if(ch == '\n'){
				if(new Validator(Validator.OS).validate(sb.toString()))
					break;
				else{
					sb.setLength(0);
					System.out.print(sm.get("os.choose.again"));
				}
			}
			else if(ch == '0'){
				System.exit(1);
			}
			else{
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	private static void printOSInfo() {
		println(sm.get("os.choose.title"),true,true);
		System.out.println(sm.get("os.choose.desc"));
		System.out.println(sm.get("os.choose.one"));
		System.out.println(sm.get("os.choose.two"));
		System.out.println(sm.get("os.choose.three"));
		System.out.println(sm.get("os.choose.four"));
		System.out.println(sm.get("os.choose.five"));
		System.out.println(sm.get("os.choose.six"));
		System.out.println(sm.get("os.choose.0"));//enter 0 exit
		System.out.print(sm.get("os.choose.tips"));
	}

	private static void generateServiceScript() throws IOException {
		String template = readTemplate();
		// Only the first occurrence of each placeholder is replaced, and quoteReplacement keeps
		// any $ or backslash in the values literal, such as a Windows path.
		template = template.replaceFirst("%d", Matcher.quoteReplacement(domainhome));
		template = template.replaceFirst("%u", Matcher.quoteReplacement(username));
		template = template.replaceFirst("%p", Matcher.quoteReplacement(password));
		template = template.replaceFirst("%url", Matcher.quoteReplacement(url));
		File tmpDir = new File(domainhome,".tmp");
		// mkdir creates only the last level, so the domain home must already exist; for install,
		// checkProfile has already validated it.
		if(!tmpDir.exists() && !tmpDir.mkdir()){
			throw new IOException("Failed create seriviceFile.");
		}
		// The script is named after the service inside domainhome/.tmp, and its absolute path is
		// what buildArg hands to the installer.
		File serviceFile = new File(tmpDir,servicename);
		serviceFilePath = serviceFile.getAbsolutePath();
		FileOutputStream out = null;
		try{
			out = new FileOutputStream(serviceFile);
			out.write(template.getBytes());
		}finally{
			if(out != null)
				try {
					out.close();
				} catch (IOException e) {}
		}
	}

	private static String readTemplate() throws IOException {
		File template = new File(serverroot + "/templates/osservice.t");
		byte[] b = new byte[0];
		FileInputStream in = null;
		try {
			in = new FileInputStream(template);
			// The template is read in one call into a buffer sized by available(); if the file is
			// missing, FileInputStream throws before anything is read.
			int len = in.available();
			b = new byte[len];
			in.read(b);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
		return new String(b);
	}

	/**
	 * Characters above 0xFF get two dashes, matching getLength's two-column count, so the
	 * underline lines up; the ASCII text "Title" gets 5 dashes.
	 */
	public static void println(String msg, boolean underline, boolean newline) {
		System.out.println(msg);
		if (underline) {
			for (int i = 0; i < msg.length(); i++) {
				if (msg.charAt(i) > 0x00FF)
					System.out.print("--");// 中文
				else
					System.out.print("-");
			}
			System.out.println("");
		}
		if (newline)
			System.out.println("");
	}
	
	/**
	 * Text whose width plus two border bars reaches the line length is printed plainly. Otherwise
	 * it starts at (length - width) / 2; with length 59 and a 20-column message that is position
	 * 19, with a bar at each end.
	 */
	public static void println(String msg , boolean central, int length) {
		int len = 0;
		int begin = 0;
		if(!central){
			System.out.println(msg);
			return;
		}
		len = getLength(msg);
		if(len + 2 >= length){
			System.out.println(msg);
			return;
		}
		begin = (length - len) / 2;
		for (int i = 0; i <= length; i++) {
			if (i == 0 || i == length) {
				System.out.print("|");
			} else if (i == begin) {
				System.out.print(msg);
				i += len;
			} else {
				System.out.print(" ");
			}
		}
		System.out.println("");
	}

	/**
	 * Counts characters above 0xFF as two columns and all others as one.
	 */
	private static int getLength(String msg) {
		int len = 0;
		for(char ch : msg.toCharArray()) {
			if(ch > 0x00FF)// 中文
				len += 2;
			else
				len++;
		}
		return len;
	}

	/**
	 * The service name always gets a default, but on uninstall the other checks are skipped. For
	 * install, a domain home ending in "bin" loses its last segment, so /opt/srv/domains/d1/bin
	 * becomes /opt/srv/domains/d1. The server root defaults to the text before "domains" minus its
	 * separator, which gives /opt/srv; that default expects "domains" in the path.
	 */
	private static void checkProfile() {
		if(servicename == null){
			servicename = "fensalor";
		}
		if(!install) return;
		if (username == null) {
			username = "admin";
		}
		if (password == null) {
			password = "admin";
		}
		if (url == null) {
			url = "iiop://localhost:6888";
		}
		if (!url.startsWith("iiop://"))
			usage();
		if (domainhome == null) {
			domainhome = System.getProperty("user.dir");
		}
		if (domainhome.endsWith("bin"))
			domainhome = domainhome.substring(0, Math.max(domainhome.lastIndexOf('/'), domainhome.lastIndexOf('\\')));
		if (!(new Validator(Validator.DOMAINHOME)).validate(domainhome))
			usage();
		if (serverroot == null) {
			serverroot = domainhome.substring(0,
					domainhome.indexOf("domains") - 1);
		}
	}

	/**
	 * Prints the syntax and exits with status 1, so every call from parsing or checking ends the
	 * program.
	 */
	private static void usage() {
		System.err.println("Usage: installService [-s <serverroot>] [-d <domainhome>] [-u <username>] [-p <password>] [-url <url>]" +
				"[-name <servicename>] [-cp <classpath> (win)]" +
				"[-D<name>=<value> 0-*(win))][-X<jvmNonStandard> 0-*(win)]" +
				"[-cp <classpath>]" +
				"[-uninstall]");
		System.err.println("where the <url> has the form:");
		System.err.println("      iiop://host:port");
		System.err.println("Default: iiop://localhost:6888");
		System.exit(1);
	}
}
