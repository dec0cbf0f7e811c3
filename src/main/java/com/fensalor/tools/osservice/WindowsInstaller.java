/*
 * Installs or removes the service on Windows by building one command line for fensalorsvc in the
 * domain's bin directory and passing it to executeCommand. init checks and parses the array that
 * Main.buildArg produces, collecting the -D and -X entries, and it must be called before run. On
 * install the command carries the class path, system properties, JVM options and server root; on
 * uninstall it carries only the service name.
 */
package com.fensalor.tools.osservice;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WindowsInstaller extends AbstractInstaller {

	private String classpath;
	private String serverroot;
	private List<String> sysProps = new ArrayList<String>();
	private List<String> jvmX = new ArrayList<String>();
	private String domainhome;
	
	public void run() {
		StringBuffer command = new StringBuffer();
		command.append(domainhome + "\\bin\\fensalorsvc ");
		if(install){
			command.append("-install ");
			// Main passes null here when no -cp was given, and then the option is left out.
			if(classpath != null)
				command.append("-cp " + classpath + " ");
			appendSysProps(command);
			appendJvmX(command);
			command.append("-root " + serverroot);
		}else{
			command.append("-uninstall ");
			command.append(servicename);
		}
		
		executeCommand(command.toString());
	}

	private void appendJvmX(StringBuffer sb) {
		Iterator<String> ite = jvmX.iterator();
		while(ite.hasNext()){
			sb.append(ite.next() + " ");
		}
	}

	private void appendSysProps(StringBuffer sb) {
		Iterator<String> ite = sysProps.iterator();
		while(ite.hasNext()){
			sb.append(ite.next() + " ");
		}
	}

	@Override
	public void init(String[] args, boolean install) {
		// Needs at least four entries, and args[1], the server root, must exist on disk.
		if(args == null || args.length < 4 || !new File(args[1]).exists())
			throw new IllegalArgumentException(
					"args should has form {servicename, serverroot, classpath, [-D..], [-X..]}");
		parseArgs(args);
		this.install = install;
	}

	private void parseArgs(String[] args) {
		this.servicename = args[0];
		this.serverroot = args[1];
		this.domainhome = args[2];
		this.classpath = args[3];
		// Entries from index 4 onward that are null or start with neither prefix are ignored.
		for(int i = 4; i < args.length; i++){
			String arg = args[i];
			if(arg == null) continue;
			if(arg.startsWith("-D"))
				sysProps.add(arg);
			else if(arg.startsWith("-X"))
				jvmX.add(arg);
		}
		// Adds the domain home as a system property, for example
		// -Dcom.fensalor.domain.home=C:\srv\domains\d1; an identical string already passed in is
		// not added twice.
		String sysProp = "-Dcom.fensalor.domain.home=" + domainhome;
		if(!sysProps.contains(sysProp))
			 sysProps.add(sysProp);
	}
}
