/*
 * Installs the init script on Red Hat-style systems by moving it into /etc/init.d and setting mode
 * 755. It then registers the script with chkconfig and enables it for runlevels 3 and 5; uninstall
 * only removes the chkconfig registration.
 */
package com.fensalor.tools.osservice;

public class RedhatLinuxInstaller extends AbstractInstaller {

	public void run() {
		if (install) {
			StringBuffer sb = new StringBuffer();
			sb.append("mv ");
			sb.append(filePath);
			sb.append(" /etc/init.d/" + servicename);
			executeCommand(sb.toString());
			executeCommand("chmod 755 /etc/init.d/" + servicename);
			executeCommand("chkconfig -a " + servicename);
			executeCommand("chkconfig --level 35 " + servicename + " on");
		} else {
			executeCommand("chkconfig -d " + servicename);
		}
	}
}
