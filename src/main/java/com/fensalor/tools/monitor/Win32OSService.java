/*
 * Controls a named Windows service with "sc query", "sc start" and "sc stop". query scans each
 * output line for a key and value pair and copies the number after STATE or SERVICE_EXIT_CODE into
 * the returned ServiceState.
 */
package com.fensalor.tools.monitor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Win32OSService implements OSService{

	private String serviceName;

	/**
	 * 匹配由非空白且非冒号字符组成的片段
	 */
	private Pattern pattern = Pattern.compile("[\\S&&[^:]]+");
	
	private CommandUtil util = CommandUtil.newInstance();
	

	public String getServiceName() {
		return serviceName;
	}


	public Win32OSService(String serviceName) {
		this.serviceName = serviceName;
	}


	@Override
	public ServiceState query() {
		final ServiceState state = new ServiceState();
		util.executeCmd("sc query "+getServiceName(), null, null,new CommandExecListenerAdapter(){
			@Override
			public void newInputStreamLine(String line) {
				Matcher match = pattern.matcher(line);
				// For example, "STATE : 4 RUNNING" gives the tokens STATE and 4, so the state
				// becomes 4. Lines with fewer than two tokens are skipped, and a non-numeric value
				// makes Integer.valueOf throw.
				if (match.find()) {
					String type = match.group();
					// 注意STATE出现时,下一个group一定是数字,这个数字表示状态码
					if(!match.find()){
						return;
					}
					String str =  match.group();
					if ("STATE".equals(type)) {
						Integer value = Integer.valueOf(str);
						state.setState(value);
					}else if("SERVICE_EXIT_CODE".equals(type)){
						Integer value = Integer.valueOf(str);
						state.setServiceExitCode(value);
					}
				}
			}
		});
		return state;
	}
	
	public Process start() {
		return util.executeCmd("sc start "+getServiceName(), null, null);

	}

	public Process stop() {
		return util.executeCmd("sc stop "+getServiceName(), null, null);
	}


}
