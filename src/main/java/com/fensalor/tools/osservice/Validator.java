package com.fensalor.tools.osservice;

import com.fensalor.util.StringManager;

import java.io.File;

public class Validator {
	
	private int type;
	private static StringManager sm = StringManager.getManager();
	
	public static final int DOMAINHOME = 1;
	public static final int URL = 2;
	public static final int OS = 3;
	
	public Validator(int type){
		this.type = type;
	}
	
	public boolean validate(String value){
		switch(type){
		case DOMAINHOME:
			return validateDomainHome(value);
		case URL:
			return validateURL(value);
		case OS:
			return InstallerFactory.accept(value);
		default:
			return false;
		}
	}

	private boolean validateURL(String value) {
		boolean valid = value.startsWith("iiop://");
		if(!valid)
			System.out.println(sm.get("validate.url"));
		return valid;
	}

	private boolean validateDomainHome(String value) {
		File file = new File(value);
		boolean valid = false;
		if(file.exists() && file.isDirectory()){
			// The child path is resolved under the checked directory, so the leading slash does
			// not make it absolute.
			file = new File(file,"/config/fensalor.conf");
			valid = file.exists();
		}
		if(!valid)
			System.err.println(sm.get("validate.domainhome"));
		return valid;
	}
}
