/*
 * Controls and inspects one named Linux service by running "service <name> status", "start" or
 * "stop" through CommandUtil. query hands each output line to an anonymous listener, which splits
 * the line into word tokens and writes the result into the ServiceState it returns. start and stop
 * only launch the command and return its Process.
 */
package com.fensalor.tools.monitor;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinuxOSService implements OSService{

	private String serviceName;

	/**
	 * Intersecting non-whitespace with word characters leaves runs of letters, digits and
	 * underscore, so "httpd is running." yields the tokens httpd, is and running.
	 */
	private Pattern pattern = Pattern.compile("[\\S&&\\w]+");
	
	private CommandUtil util = CommandUtil.newInstance();
	
	
	/**
	 * @param name
	 */
	public LinuxOSService(String name) {
		this.serviceName = name;
	}

	public String getServiceName() {
		return serviceName;
	}


	@Override
	public ServiceState query() {
		// ServiceState starts as INVALID, so it stays INVALID if no output line arrives or if
		// execute throws before any line.
		final ServiceState state = new ServiceState();
		try {
			util.execute("service "+getServiceName()+ " status",null,null,false,
					new CommandExecListenerAdapter(){
				private boolean decided;
				@Override
				public void newInputStreamLine(String line) {
					// The first "running" or "stopped" token in a line decides the state; a line
					// with neither sets INVALID only while no line has decided the state yet.
					Matcher match = pattern.matcher(line);
					while (match.find()) {
						String status = match.group();
						if ("running".equals(status)) {
							state.setState(ServiceState.RUNNING);
							decided = true;
							return;
						}else if("stopped".equals(status)){
							state.setState(ServiceState.STOPPED	);
							decided = true;
							return;
						}
					}
					
					if (!decided) {
						state.setState(ServiceState.INVALID);
					}
					
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
		return state;
	}
	
	public Process start() {
		try {
			return util.execute("service "+getServiceName() + " start", null, null, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null means the command could not be launched; the exception is only printed.
		return null;
	}

	public Process stop() {
		try {
			return util.execute("service "+getServiceName() + " stop", null, null, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}


}
