package com.fensalor.tools.monitor;

/**
 * A CommandExecListener that ignores everything; subclasses override what they need.
 */
public class CommandExecListenerAdapter implements CommandExecListener {

	/**
	 * These run on the reader threads, not on the thread that started the command.
	 */
	public void newInputStreamLine(String line) {
	}

	public void inputStreamEnd() {
	}

	public void newErrorStreamLine(String line) {
	}

	public void errorStreamEnd() {
	}
}
