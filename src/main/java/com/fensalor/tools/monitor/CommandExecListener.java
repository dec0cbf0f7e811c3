package com.fensalor.tools.monitor;

/**
 * Receives the output of a command run by CommandUtil, line by line.
 */
public interface CommandExecListener {
	public void newInputStreamLine(String line);

	/**
	 * Called once per run when standard output ends, also after a read failure.
	 */
	public void inputStreamEnd();

	public void newErrorStreamLine(String line);

	public void errorStreamEnd();
}
