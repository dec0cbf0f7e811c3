/*
 * Maps an OS choice key to an installer class name and creates that installer by reflection. The
 * map is loaded once, when the class loads, from installer.properties, which is resolved relative
 * to this class's package.
 */
package com.fensalor.tools.osservice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class InstallerFactory {
	
	/**
	 * If loading fails, the static block prints the stack trace and the map stays empty, so accept
	 * then rejects every key.
	 */
	static Properties props = new Properties();
	static {
		try {
			initializeInstaller();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static Installer newInstance(String osName)
			throws ClassNotFoundException,
				   InstantiationException, 
				   IllegalAccessException{
		// A key that is not in the map gives null, and Class.forName then fails; Main's OS prompt
		// checks the key with accept before calling this.
		String installerClass = (String)props.get(osName);
		Class<?>  clazz = Class.forName(installerClass);
		return (Installer) clazz.newInstance();
	}
	
	private static void initializeInstaller() throws IOException{
		InputStream in = InstallerFactory.class.getResourceAsStream("installer.properties");
		props.load(in);
	}

	public static boolean accept(String str) {
		return props.keySet().contains(str);
	}
}
