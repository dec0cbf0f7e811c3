package com.fensalor.tools.domain;

/**
 * Base of the tools that work on remote hosts over SSH: the user, password and host list given
 * on the command line.
 */
public abstract class AbsSSHConnector {
	private String username;
	private String password;
	private String hosts;

	public abstract void execute(String[] args) throws Exception;

	/**
	 * Refuses to go on without a user name or hosts; the password may be empty, a key or the
	 * console prompt then logs in.
	 */
	public void validate() {
		// Blank or whitespace-only values count as missing. Each message names the option to
		// supply, -u or -h.
		if (username == null || username.trim().length() == 0) {
			throw new IllegalStateException("ssh远程连接用户名不能为空(-u)");
		}
		if (hosts == null || hosts.trim().length() == 0) {
			throw new IllegalStateException("ssh远程连接主机列表不能为空(-h)");
		}
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHosts() {
		return hosts;
	}

	public void setHosts(String hosts) {
		this.hosts = hosts;
	}
}
