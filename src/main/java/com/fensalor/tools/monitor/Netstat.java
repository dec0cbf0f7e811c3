/*
 * Port queries answered by a platform netstat reader: listening state, owning process id, and any
 * use.
 */
package com.fensalor.tools.monitor;

public interface Netstat {
	public boolean isListen(int port);

	public String getPidByPort(int port);
	
	public boolean isUsing(int port);
}
