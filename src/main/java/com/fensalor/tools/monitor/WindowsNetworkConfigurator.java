/*
 * Reads and changes Windows network settings by running console commands. The host name comes from
 * the hostname command, and interface names are parsed line by line from ipconfig /all output.
 * setHostName copies a batch script from the class path into a temp file and runs it with the
 * checked host name, mapping IP and an lmhosts location. That location depends on osSeries, which
 * stays null until setOSSeries is called, so the non-98 path is used by default.
 */
package com.fensalor.tools.monitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WindowsNetworkConfigurator implements NetworkConfigurator {

	private final static String SET_HOST_NAME_BAT = "setHostName.bat";
	private final static String SET_IP_BAT        = "setip.bat";
	private final static String SET_NTP_SERVER    = "setNtpServer.bat";
	private OSSeries osSeries;
	
	public String getHostName() throws IOException {
		return CommandUtil.newInstance().executeCmdWithResult("hostname",null,null );
	}

	public void setHostName(String hostName, String mappingIp) throws IOException {
		// the bundled script is copied to a temp file so it can be executed
		URL batUrl = getClass().getClassLoader().getResource(SET_HOST_NAME_BAT);
		// getResource returns null when the script is not on the class path, and openStream on it
		// then throws a NullPointerException.
		File batFile = writeToTempFile(batUrl.openStream());
		String cmd = batFile.getAbsolutePath();
		// The arguments are joined into one space-separated command string, so checkArg limits
		// each to letters, digits, dot, underscore, colon and hyphen; a value with a space would
		// otherwise turn into extra arguments.
		cmd += " " + checkArg(hostName) + " " + checkArg(mappingIp) + " " + getLmhostLocal();
		CommandUtil.newInstance().executeCmdWithResult(cmd, null, null);
	}

	private static String checkArg(String value) throws IOException {
		// String.valueOf turns null into "null", which matches the pattern; the empty string also
		// matches because of the star.
		String s = String.valueOf(value);
		if (!s.matches("[A-Za-z0-9._:-]*"))
			throw new IOException("Invalid argument: " + s);
		return s;
	}

	private String getLmhostLocal() {
		// For the 98 series the lmhosts argument is the Windows directory itself; for every other
		// value, including null, it is the full lmhosts file path.
		if(osSeries == OSSeries.WINDOWS_98_SERIES)
			return "c:\\Windows";
		else
			return "C:\\WINDOWS\\system32\\drivers\\etc\\lmhosts";
	}

	public File writeToTempFile(InputStream in) {
		File temp = null;
		FileOutputStream out = null;
		try {
			// A random UUID prefix gives each call its own file, and the .bat suffix marks it as a
			// batch script.
			temp = File.createTempFile(UUID.randomUUID().toString(), ".bat");
			temp.setExecutable(true);
			out = new FileOutputStream(temp);
			byte[] buf = new byte[8192];
			int len = -1;
			// Copies until read returns 0 or -1; the input stream is not closed here.
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(out != null)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		// On an IOException the stack trace is printed, and the partly written file is returned,
		// or null if the file could not be created.
		return temp;
	}

	public List<String> getNIFNames() {
		//target list
		final List<String> nifNames = new ArrayList<String>();
		
		CommandUtil util = CommandUtil.newInstance();
		String command = "ipconfig /all";
		CommandExecListenerAdapter lstn = new CommandExecListenerAdapter(){
            @Override
            public void newInputStreamLine(String line) {
                String prefix = "Ethernet adapter ";
                if(line.startsWith(prefix)){
                    int startIndex = prefix.length();
                    int endIndex = line.indexOf(":", startIndex);
                    String name = line.substring(startIndex, endIndex);
                    nifNames.add(name);
                }
            }
		};
		util.executeCmd(command, null, null, lstn);
		// The list holds the names the listener collected by the time executeCmd returns.
		return nifNames;
	}

	public void restartNetworkService() {//empty
	}

	public void setOSSeries(OSSeries osSeries) {
		this.osSeries = osSeries;
	}

	/**
	 * Prints each detected interface name on its own line.
	 */
	public static void main(String[] args) {
		WindowsNetworkConfigurator config = new WindowsNetworkConfigurator();
		for(String name:config.getNIFNames()){
			System.out.println(name);
		}
	}
}
