/*
 * Mutable holder for one parsed netstat row, with no logic of its own: the protocol, the state and
 * the owning pid, plus local and foreign endpoints each split into an address and an int port, all
 * set and read through plain getters and setters.
 */
package com.fensalor.tools.monitor;

/**
 * One row of netstat output; a port shown as * is -1.
 */
public class NetstatLine {
	private String proto;
	private String state;
	/**
	 * Kept as a String, the form Killer.kill takes.
	 */
	private String pid;
	private String localAddr;
	private int localPort;
	private String foreignAddr;
	private int foreignPort;

	public String getProto() {
		return proto;
	}

	public void setProto(String proto) {
		this.proto = proto;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getLocalAddr() {
		return localAddr;
	}

	public void setLocalAddr(String localAddr) {
		this.localAddr = localAddr;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public String getForeignAddr() {
		return foreignAddr;
	}

	public void setForeignAddr(String foreignAddr) {
		this.foreignAddr = foreignAddr;
	}

	public int getForeignPort() {
		return foreignPort;
	}

	public void setForeignPort(int foreignPort) {
		this.foreignPort = foreignPort;
	}
}
