/*
 * Changes a Windows account's password and then sets up automatic logon for that account with the
 * new password. changePassword rejects names or passwords that contain line breaks, then runs net
 * user with the new password. Next it writes a registry script into the working directory, imports
 * it silently with regedit through CommandUtil, and deletes the file afterwards. The private
 * helpers are called only from changePassword.
 */
package com.fensalor.tools.monitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WinPasswd implements Passwd {

	public void changePassword(String user, String oldPass, String newPass) {
		// A CR or LF in either value would end its quoted line in the .reg text and start a new
		// one, so both are refused before anything runs; a null value passes this check and later
		// becomes the text "null".
		if (containsLineBreak(user) || containsLineBreak(newPass))
			throw new IllegalArgumentException("user name and password must not contain line breaks");
		CommandUtil cmdUtil = CommandUtil.newInstance();
	    // Each argument goes to ProcessBuilder on its own, so a name or password with spaces stays
	    // a single argument instead of being split.
	    runCommand("net", "user", String.valueOf(user), String.valueOf(newPass));

	    String regFileName = "AutoPassword.reg";
	    OutputStream os = null;
	    StringBuilder content = new StringBuilder();
	    // The .reg text sets AutoAdminLogon to 1 and stores the user name and new password as the
	    // default logon values under the Winlogon key.
	    content.append("Windows Registry Editor Version 5.00\n");
	    content.append("[HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Winlogon]\n");
	    content.append("\"AutoAdminLogon\"=\"1\"\n");
	    content.append("\"DefaultUserName\"=\"" + toRegString(user) + "\"\n");
	    content.append("\"DefaultPassword\"=\"" + toRegString(newPass) + "\"\n");
	    File regFile = new File(regFileName);
        try {
            // createNewFile returns false when the file already exists; FileOutputStream then
            // overwrites its contents anyway.
            regFile.createNewFile();
            os = new FileOutputStream(regFile);
            os.write(content.toString().getBytes());
            os.flush();
            os.close();
            os = null;
            String regCmd = "regedit /s " + regFileName;
            cmdUtil.executeCmd(regCmd, null, null);
            // The script is deleted only after regedit is started; if an IOException is thrown
            // earlier, the file stays in the working directory.
            regFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	private static boolean containsLineBreak(String value) {
		return value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0);
	}

	private static String toRegString(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again; for example a"b\c becomes a\"b\\c.
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static void runCommand(String... command) {
		try {
			// Merging stderr into stdout and reading to end of stream keeps the child from
			// blocking on a full pipe before waitFor.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			InputStream in = process.getInputStream();
			byte[] buf = new byte[1024];
			while (in.read(buf) != -1) {
				// drain the process output
			}
			in.close();
			process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see that the thread was
			// interrupted.
			Thread.currentThread().interrupt();
		}
	}

}
