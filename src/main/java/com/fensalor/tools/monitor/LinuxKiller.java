/*
 * Ends a Linux process by running "kill -9 <pid>" through a CommandUtil and waiting for the
 * command to finish; errors are printed, never thrown.
 */
package com.fensalor.tools.monitor;

import java.io.IOException;

public class LinuxKiller implements Killer {

	private CommandUtil util = CommandUtil.newInstance();

	@Override
	public void kill(String pid) {
		try {
			Process p = util.execute("kill -9 " + pid, null, null, false);
			p.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
