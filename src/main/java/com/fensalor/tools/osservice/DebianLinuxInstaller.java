/*
 * Registers or removes the init script on Debian-style systems with update-rc.d. It uses the
 * script path and service name held by AbstractInstaller, and the install flag picks which action
 * runs.
 */
package com.fensalor.tools.osservice;

public class DebianLinuxInstaller extends AbstractInstaller {

	public void run() {
		if(install){
			String command[] = { "mv " + filePath + " /etc/init.d/" + servicename,
								 "|",
				 				 "chmod 700 /etc/init.d/" + servicename,
				 				 "|",
				 				 "update-rc.d " + servicename + " start 99 3 4 5 . stop 99 0 1 2 6 ."
								};  
		    executeCommand(command);
		}
		else {
			executeCommand("update-rc.d -f " + servicename + " remove");
		}
	}
}
