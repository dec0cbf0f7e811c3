package com.fensalor.tools.osservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Base of the installers: args are {service file, service name}; commands run one after the
 * other, their output shown on the console.
 */
public abstract class AbstractInstaller implements Installer {

	protected boolean install;
	protected String servicename;
	protected String filePath;

	public void init(String[] args, boolean install) {
		// Arguments after the second are ignored.
		if (args == null || args.length < 2)
			throw new IllegalArgumentException("args should has form {filePath, servicename}");
		this.filePath = args[0];
		this.servicename = args[1];
		this.install = install;
	}

	/**
	 * Runs the commands of the array in turn; "|" separates one command from the next.
	 */
	protected void executeCommand(String[] command) {
		StringBuffer sb = new StringBuffer();
		for (String part : command) {
			if ("|".equals(part)) {
				executeCommand(sb.toString());
				sb.setLength(0);
			} else {
				// Example: {"a","b","|","c"} runs "a b" and then "c". The trailing space is
				// trimmed before splitting.
				sb.append(part).append(' ');
			}
		}
		if (sb.length() > 0)
			executeCommand(sb.toString());
	}

	protected void executeCommand(String command) {
		System.out.println(command.trim());
		try {
			// No shell is involved, so "|" never pipes. A part holding spaces becomes several
			// arguments.
			ProcessBuilder pb = new ProcessBuilder(command.trim().split("\\s+"));
			// Merging stderr lets one reader drain both streams, so the child cannot block on a
			// full unread pipe before waitFor.
			pb.redirectErrorStream(true);
			Process process = pb.start();
			// A command that prompts for input sees end of input instead of waiting.
			process.getOutputStream().close();
			print(process.getInputStream());
			int exit = process.waitFor();
			if (exit != 0)
				System.err.println("exit code " + exit + ": " + command.trim());
		} catch (IOException e) {
			System.err.println(e.getMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so the remaining commands still start.
			Thread.currentThread().interrupt();
		}
	}

	private void print(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = reader.readLine()) != null)
			System.out.println(line);
		reader.close();
	}
}
