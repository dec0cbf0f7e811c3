package com.fensalor.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class NetUtils {
	private static final boolean isWin32;

	private static final String SUCCESS_STRING;

	static {
		String os = System.getProperty("os.name");
		isWin32 = os != null && os.indexOf("Windows") >= 0;

		// Success is judged by text in the ping command's output, which depends on the OS and its
		// locale.
		SUCCESS_STRING = isWin32 ? "Reply from" : "bytes from";
	}

	/**
	 * Ping on the IP address.
	 * 
	 * @param ip
	 *            IP address.
	 * @return ping OK or fail.
	 */
	public static boolean ping(String ip) {
		return ping(ip, 1000); // 1 second.
	}

	/**
	 * Ping on the IP address, and may time out after timeout milliseconds.
	 * 
	 * @param ip
	 *            IP address.
	 * @param timeout
	 *            Milliseconds.
	 * @return ping OK or fail.
	 */
	public static boolean ping(String ip, long timeout) {
		return ping(ip, timeout, 2);
	}

	/**
	 * Ping on the IP address, and may time out after timeout milliseconds.
	 * 
	 * @param ip
	 *            IP address.
	 * @param timeout
	 *            Milliseconds.
	 * @param requestTimes
	 *            number of echo requests to send.
	 * @return ping OK or fail.
	 */
	public static boolean ping(String ip, long timeout, int requestTimes) {
		List<String> cmd = new ArrayList<String>();

		if (isWin32) { // Windows.
			cmd.add("ping");
			cmd.add(ip);
			// On Windows, -w takes the timeout in milliseconds.
			cmd.add("-n");
			cmd.add(String.valueOf(requestTimes));
			cmd.add("-w");
			cmd.add(String.valueOf(timeout));
		} else { // Other systems.
			cmd.add("ping");
			cmd.add("-c");
			cmd.add(String.valueOf(requestTimes));
			cmd.add("-w");
			// On other systems -w takes whole seconds: for example 1500 ms becomes 1 and 300 ms is
			// raised to 1.
			timeout = timeout / 1000; // in Sec.
			timeout = timeout < 1 ? 1 : timeout;
			cmd.add(String.valueOf(timeout));
			cmd.add(ip);
		}

		try {
			Process p = Runtime.getRuntime().exec(cmd.toArray(new String[0]));
			InputStreamReader reader = new InputStreamReader(p.getInputStream());
			StringWriter writer = new StringWriter();

			char[] cbuf = new char[8192];
			int len = -1;
			// Output is read fully before waitFor() so that a full pipe cannot block the child
			// process.
			while ((len = reader.read(cbuf)) != -1) {
				writer.write(cbuf, 0, len);
			}

			String result = writer.toString();
			p.waitFor();

			return result.indexOf(SUCCESS_STRING) >= 0;
		} catch (IOException e) {
			return false;
		} catch (InterruptedException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Run test.
	 */
	public static void main(String[] args) throws Throwable {
		System.out.println(ping("192.168.8.1"));
		System.out.println(ping("192.168.8.101"));
		System.out.println(ping("192.168.8.102"));
	}
}
