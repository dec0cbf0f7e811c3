/*
 * Runs one domain task from command-line arguments without prompting: args[0] is the task number,
 * args[1] the domain name, and later positions carry values specific to each task. main picks a
 * task method by number; each one reads its own positions, fills in defaults and passes them to a
 * new DomainExecutorAuto, and the int it returns becomes the process exit status. Task methods
 * that check their argument count print a message and return -1 when too few are given, and main
 * turns any exception from a task into a stack trace and exit code -1.
 */
package com.fensalor.tools.domain;

public class MainAuto {
	/**
	 * main args: [0] 为命令类型，taskType; args[1] 为 domainName.
	 * taskType: "1"  ---create domain
	 *           "2"  ---remove domain
	 *           "3"  ---create datasource
	 *           "4"  ---create application
	 *           "5"  ---create cache session
	 *           "6"  ---delete application
	 *           "7"  ---start domain
	 *           "8"  ---stop domain
	 *           "9"  ---create cookie config
	 *           "10" ---delete datasource
	 *           "11" ---remove cache session
	 * 
	 * @param args
	 *            [0] starts with the taskType
	 */
	public static void main(String[] args) {
		// Every task needs at least the task number and the domain name; with fewer, the program
		// exits with -1 before any parsing.
		if(args.length<2){
			System.out.println("args are not enough!");
			System.exit(-1);
		}
		int status = 0;

		String taskTypestr = args[0];
		// Parsed outside the try block, so a non-numeric task number ends the program with an
		// uncaught NumberFormatException.
		int taskType = Integer.parseInt(taskTypestr);
		String domainName = args[1];

		try {
			// A number that matches no case leaves status at 0, so the program exits with 0
			// without doing anything.
			switch (taskType) {
			case 1:
				status = createDomain(args);
				break;
			case 2:
				status = removeDomain(domainName);
				break;
			case 3:
				status = createDatasource(args);
				break;

			case 4:
				status = createApplication(args);
				break;

			case 5:
				status = createCacheConfig(args);
				break;

			case 6:
				status = deleteApplication(args);
				break;

			case 7:
				status = startDomain(domainName);
				break;

			case 8:
				status = stopDomain(domainName);
				break;

			case 9:
				status = CreateCookieConfig(args);
				break;

			case 10:
				status = deleteDatasource(args);
				break;

			case 11:
				status = removeCacheConfig(domainName);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		// The task's return value becomes the exit code.
		System.exit(status);
	}

	public static int createDomain(String[] args) throws Exception {
		String domainName = args[1];
		int port = 0;
		int sslport = 6889;
		boolean enabledSSL = false;
		// Without a third argument the port defaults to 6888, as with CreateDomain.
		String portstr = "6888";
		if (args.length > 2) {
			portstr = args[2];
		}
		// A fourth argument both turns SSL on and gives the SSL port: "1 d1 7001 7443" gives port
		// 7001 with SSL on 7443, while "1 d1 7001" passes 6889 as the SSL port with SSL off.
		if (args.length > 3) {
			enabledSSL = true;
			sslport = Integer.parseInt(args[3]);
		}

		port = Integer.parseInt(portstr);

		DomainExecutorAuto executor = new DomainExecutorAuto();

		return executor.executeCreate(domainName, port, enabledSSL,
				sslport);
	}

	public static int removeDomain(String domainName) throws Exception {

		DomainExecutorAuto executor = new DomainExecutorAuto();

		return executor.executeRemove(domainName);
	}

	public static int createDatasource(String[] args) throws Exception {
		// Needs positions 1 to 7 in this order: domain, datasource name, JNDI name, driver, URL,
		// user and password.
		if(args.length<8){
			System.out.println("createDatasource args are not enough!");
			return -1;
		}
		String domainName = args[1];
		String dsName = args[2];
		String jndiName = args[3];
		String driver = args[4];
		String url = args[5];
		String user = args[6];
		String passwd = args[7];

		DomainExecutorAuto executor = new DomainExecutorAuto();

		return executor.executeDSCreate(domainName, dsName, jndiName,
				driver, url, user, passwd);

	}

	public static int createApplication(String[] args) throws Exception {
		if(args.length<3){
			System.out.println("createApplication args are not enough!");
			return -1;
		}
		String domainName = args[1];
		String appPath = args[2];
		String appName = null;
		boolean copyfile = true;
		String baseContext = null;
		// An empty fourth argument leaves baseContext null, so a caller can skip it and still give
		// the later positions.
		if (args.length >= 4&&args[3].length()>0) {
			baseContext = args[3];
		}
		if (args.length >= 5) {
			appName = args[4];
		}
		if (args.length >= 6) {

			// Boolean.parseBoolean gives true only for "true" in any case; any other text turns
			// copying off.
			copyfile = Boolean.parseBoolean(args[5]);
		}
		DomainExecutorAuto executor = new DomainExecutorAuto();
		return executor.executeAPPCreate(domainName, appName, appPath,
				copyfile, baseContext);

	}

	public static int createCacheConfig(String[] args) throws Exception {
		if(args.length<4){
			System.out.println("createCacheConfig args are not enough!");
			return -1;
		}
		// Boolean.getBoolean reads a JVM system property, not an argument; when it is true, the
		// base context defaults to null instead of "/".
		boolean canceldefaultBase = Boolean.getBoolean("com.fensalor.baseContext.cancel");
		String domainName = args[1];

		String cacheIP = args[2];
		String cachePort = args[3];

		String baseContext = (canceldefaultBase ? null:"/");
		String cookieDomain = null;

		if (args.length >= 5) {
			cookieDomain = args[4];
		}
		if (args.length >= 6) {
			// A sixth argument sets the base context whatever the property says.
			baseContext = args[5];
		}
		String sessionPath = "/";
		String sessionName = "JSESSIONID";
		
		DomainExecutorAuto executor = new DomainExecutorAuto();
		// A non-numeric cache port throws NumberFormatException here, which main turns into exit
		// code -1.
		return executor.executeCacheSessionStore(domainName,cacheIP,Integer.parseInt(cachePort),baseContext,cookieDomain,sessionName,sessionPath);

	}

	public static int deleteApplication(String[] args) throws Exception {
		if(args.length<3){
			System.out.println("deleteApplication args are not enough!");
			return -1;
		}
		String domainName = args[1];
		String appName = args[2];
		boolean deletefile = true;
		// The delete flag is read only when exactly four arguments are given; with more,
		// deletefile stays true.
		if (args.length == 4) {
			deletefile = Boolean.parseBoolean(args[3]);
		}

		DomainExecutorAuto executor = new DomainExecutorAuto();

		return executor.executeAPPDelete(domainName, appName, deletefile);

	}

	public static int startDomain(String domainName) throws Exception {

		DomainExecutorAuto executor = new DomainExecutorAuto();

		return executor.executeStart(domainName);

	}

	public static int stopDomain(String domainName) throws Exception {
		DomainExecutorAuto executor = new DomainExecutorAuto();

		return executor.executeStop(domainName);

	}

	public static int CreateCookieConfig(String[] args) throws Exception {
		if(args.length<3){
			System.out.println("createApplication args are not enough!");
			return -1;
		}
		String domainName = args[1];
		String sessionDomain = args[2];
		String sessionPath = "/";
		String sessionName = "JSESSIONID";
		if (args.length >= 4) {
		  sessionPath = args[3];
		}
		// The session name is taken only when exactly five arguments are given; with six or more,
		// it stays JSESSIONID.
		if (args.length == 5) {
			sessionName = args[4];
		}

		DomainExecutorAuto executor = new DomainExecutorAuto();
		return executor.executeCookieConfig(domainName, sessionDomain,
				sessionName, sessionPath);

	}

	public static int deleteDatasource(String[] args) throws Exception {
		if(args.length<3){
			System.out.println("deleteDatasource args are not enough!");
			return -1;
		}
		String domainName = args[1];
		// The datasource to delete is named by its JNDI name, which is the fourth argument when
		// creating one.
		String jndiName = args[2];

		DomainExecutorAuto executor = new DomainExecutorAuto();

		return executor.executeDSDelete(domainName, jndiName);

	}

	public static int removeCacheConfig(String domainName) throws Exception {
		DomainExecutorAuto executor = new DomainExecutorAuto();

		return executor.executeRemoveCacheSessionStore(domainName);

	}
}
