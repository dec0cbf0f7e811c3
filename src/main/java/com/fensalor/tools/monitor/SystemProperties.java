package com.fensalor.tools.monitor;

/**
 * The facts about the running system that the monitor tools need.
 */
public class SystemProperties {

	private static final SystemProperties instance = new SystemProperties();

	/**
	 * Read once at class load; when unset the name is empty and matches no system.
	 */
	private String osName = System.getProperty("os.name", "");

	public static SystemProperties getInstance() {
		return instance;
	}

	public boolean isWindows() {
		// Case-insensitive prefix, so every Windows release matches.
		return osName.toLowerCase().startsWith("windows");
	}

	/**
	 * Windows 95, 98 and Me.
	 */
	public boolean isWindows98Series() {
		return osName.equals("Windows 95") || osName.equals("Windows 98") || osName.equals("Windows Me");
	}

	public String getLineSeparator() {
		return System.getProperty("line.separator");
	}
}
