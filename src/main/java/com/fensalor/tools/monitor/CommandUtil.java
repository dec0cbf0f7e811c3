package com.fensalor.tools.monitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs system commands and hands their output lines to a CommandExecListener.
 */
public class CommandUtil {

	private static Logger log = Logger.getLogger(CommandUtil.class.getName());

	/**
	 * Output lines are also printed to System.out and System.err when set.
	 */
	private boolean printResult;

	public static CommandUtil newInstance() {
		return new CommandUtil();
	}

	public static CommandUtil newInstanceWithPrint() {
		CommandUtil util = new CommandUtil();
		util.setPrintResult(true);
		return util;
	}

	public void setPrintResult(boolean printResult) {
		this.printResult = printResult;
	}

	public Process execute(String cmd, String[] env, File dir, boolean async) throws IOException {
		return execute(cmd, env, dir, async, null);
	}

	/**
	 * Runs cmd as one program with its arguments. When async is false the output is read to its
	 * end and the process has ended on return; when true the output is read by background threads
	 * and the process is returned at once, its input left open.
	 */
	public Process execute(String cmd, String[] env, File dir, boolean async, CommandExecListener listener) throws IOException {
		// Runtime.exec splits cmd at whitespace and starts no shell, so quotes, pipes and
		// redirects reach the program as plain arguments.
		return execute(Runtime.getRuntime().exec(cmd, env, dir), async, listener);
	}

	private Process execute(Process process, boolean async, CommandExecListener listener) throws IOException {
		// Each stream gets its own thread, so a child that fills one pipe never stalls while the
		// other is being read.
		Thread out = new Thread(new StreamReader(process.getInputStream(), listener, false), "CommandOutput");
		Thread err = new Thread(new StreamReader(process.getErrorStream(), listener, true), "CommandError");
		// Daemon readers do not keep the JVM alive for an async process that never ends.
		out.setDaemon(true);
		err.setDaemon(true);
		out.start();
		err.start();
		if (!async) {
			// With stdin closed, a command that reads input sees end of file instead of waiting
			// forever.
			process.getOutputStream().close();
			try {
				// Joining the readers first means every callback, the end calls included, has run
				// before this returns.
				out.join();
				err.join();
				process.waitFor();
			} catch (InterruptedException e) {
				// The interrupt flag is kept; the returned process may then still be running.
				Thread.currentThread().interrupt();
			}
		}
		return process;
	}

	public Process executeCmd(String cmd, String[] env, File dir) {
		return executeCmd(cmd, env, dir, null);
	}

	/**
	 * Writes cmd, which may hold several lines, into a temporary script, runs it with the system
	 * shell and waits for it; returns null when it could not be run.
	 */
	public Process executeCmd(String cmd, String[] env, File dir, CommandExecListener listener) {
		boolean windows = SystemProperties.getInstance().isWindows();
		File script = null;
		try {
			script = File.createTempFile("cmd", windows ? ".bat" : ".sh");
			OutputStream os = new FileOutputStream(script);
			try {
				// getBytes uses the platform's default charset.
				os.write(cmd.getBytes());
			} finally {
				os.close();
			}
			String[] shell = windows ? new String[] { "cmd", "/c", script.getAbsolutePath() }
					: new String[] { "sh", script.getAbsolutePath() };
			// The finally block deletes the script only after this call returns, and with async
			// false that is after the shell has ended.
			return execute(Runtime.getRuntime().exec(shell, env, dir), false, listener);
		} catch (IOException e) {
			log.log(Level.WARNING, "failed to execute " + cmd, e);
			return null;
		} finally {
			if (script != null) {
				script.delete();
			}
		}
	}

	/**
	 * The standard output of cmd, lines joined by the line separator.
	 */
	public String executeCmdWithResult(String cmd, String[] env, File dir) {
		final StringBuilder sb = new StringBuilder();
		executeCmd(cmd, env, dir, new CommandExecListenerAdapter() {
			@Override
			public void newInputStreamLine(String line) {
				// The separator goes only between lines, so there is none at the end.
				if (sb.length() > 0) {
					sb.append(SystemProperties.getInstance().getLineSeparator());
				}
				sb.append(line);
			}
		});
		return sb.toString();
	}

	public static boolean isProcessTerminate(Process process) {
		try {
			// exitValue throws IllegalThreadStateException while the process is still running.
			process.exitValue();
			return true;
		} catch (IllegalThreadStateException e) {
			return false;
		}
	}

	private class StreamReader implements Runnable {
		private InputStream in;
		private CommandExecListener listener;
		private boolean error;

		StreamReader(InputStream in, CommandExecListener listener, boolean error) {
			this.in = in;
			this.listener = listener;
			this.error = error;
		}

		public void run() {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = reader.readLine()) != null) {
					if (printResult) {
						(error ? System.err : System.out).println(line);
					}
					if (listener != null) {
						if (error) {
							listener.newErrorStreamLine(line);
						} else {
							listener.newInputStreamLine(line);
						}
					}
				}
				reader.close();
			} catch (IOException e) {
				log.log(Level.FINE, "command output closed", e);
			} finally {
				if (listener != null) {
					if (error) {
						listener.errorStreamEnd();
					} else {
						listener.inputStreamEnd();
					}
				}
			}
		}
	}
}
