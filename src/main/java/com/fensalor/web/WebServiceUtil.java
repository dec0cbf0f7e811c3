/*
 * Decides whether an application may start by matching its context root against a list of allowed
 * roots parsed from an attribute string by setAllowedApps, which must run first for anything to be
 * allowed.
 */
package com.fensalor.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * some methods of web service can be used.
 * 
 */
public class WebServiceUtil {
	/**
	 * Null until setAllowedApps runs, and then appCanStart always answers false; an empty list
	 * means every application may start.
	 */
	private List<String> allowedAppContextRoot = null;

	public boolean appCanStart(String contextRoot){
		if(allowedAppContextRoot != null){
			if(allowedAppContextRoot.size() == 0){
				return true;
			}
			// Leading slashes and a case-insensitive ".war" suffix are stripped, so "/shop.war"
			// and "shop" both match an entry "shop", and "/" becomes the empty root, which matches
			// only an entry "/".
			while(contextRoot.indexOf("/") == 0){
				contextRoot = contextRoot.substring(1);
			}
			if(contextRoot.toLowerCase().endsWith(".war")){
				int warIndex = contextRoot.toLowerCase().lastIndexOf(".war");
				contextRoot = contextRoot.substring(0, warIndex);
			}
			if(contextRoot.equals("") && allowedAppContextRoot.contains("/")){
				return true;
			}
			if(allowedAppContextRoot.contains(contextRoot)){
				return true;
			}
		}
		return false;
	}

	public void setAllowedApps(String extraAttrs){
		// Any call resets the list to empty, so a missing key or empty value leaves every
		// application allowed.
		allowedAppContextRoot = new ArrayList<String>();
		if(extraAttrs == null || extraAttrs.equals("")){
			return ;
		}
		StringBuffer sb = new StringBuffer("'").append('a').append("l").append("l").append("o").append("w").append("e").append("d");
		sb.append('A').append("p").append("p").append("'");
		String key = sb.append(":'").toString();
		int keyIndex = extraAttrs.indexOf(key);
		int valueEnd = extraAttrs.indexOf("'", keyIndex + 14);
		if(keyIndex < 0 || valueEnd < 0){
			return;
		}
		// The value runs from just after the key to the next single quote and is split on commas
		// without trimming, so "a, b" yields "a" and " b".
		String appstr = extraAttrs.substring(keyIndex + 14, valueEnd);
		if(appstr == null || appstr.equals("")){
			return;
		}
		String[] tmpapps = appstr.split(",");
		allowedAppContextRoot = Arrays.asList(tmpapps);
	}
}
