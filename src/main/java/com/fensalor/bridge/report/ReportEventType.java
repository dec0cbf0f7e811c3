/*
 * Event types for the reporting code, each pairing the name sent in report bodies with the path
 * appended to the configured URL prefix.
 */
package com.fensalor.bridge.report;

/**
* 
* 上报事件类型
*/
public enum ReportEventType {
	/**
	 * GETLICENSE reuses the name "heartbeat"; only its path is used, by createGetLicenseRequest.
	 */
	ACTIVE("active","/active"),STARTUP("startup","/report"),SHUTDOWN("shutdown","/report"),HEARTBEAT("heartbeat","/report"),GETLICENSE("heartbeat","/getlicense");
	private String name;
	private String url;
	
	private ReportEventType(String type,String _url){
		name = type;
		url = _url;
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getURL(){
		return this.url;
	}

	public static void main(String[] args){
		ReportEventType[] types = ReportEventType.values();
		for(Enum t : types){
			System.out.println(t);
		}
	}
}
