package com.fensalor.tools.appctl;

import com.fensalor.deploy.runtime.DeploymentNotification;
import com.fensalor.deploy.runtime.J2EEApplicationMBean;
import com.fensalor.deploy.runtime.J2EEDeployer;
import com.fensalor.deploy.runtime.J2EEDeployerMBean;
import com.fensalor.deploy.runtime.J2EEModuleMBean;
import com.fensalor.jmx.MBeanProxy;
import com.fensalor.security.Role;
import com.fensalor.util.RemoteBufferImpl;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.j2ee.ListenerRegistration;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class Main {

	/** Current output device. */
	private PrintStream out;

	/**
	 * Interface denoting an executable command specified on the command line.
	 */
	private interface Command {

		/**
		 * Parses command-line arguments and sets command options accordingly. It
		 * also returns the index of the first command-line argument not used
		 * when parsing options. An implementation may throw an
		 * ArrayIndexOutOfBoundsException when required arguments are missing.
		 * 
		 * @param args
		 *            Command-line arguments.
		 * @param argIndex
		 *            Start offset in command-line arguments.
		 * 
		 * @return Index of the first unused command-line argument.
		 */
		int parseArgs(String[] args, int argIndex);

		/**
		 * Executes command.
		 * 
		 * @param mejb
		 *            Management bean to operate on.
		 * 
		 * @return true if command has finished successfully, false otherwise.
		 */
		boolean run(Management mejb) throws Exception;
	}

	/** Resource String manager. */
	private static StringManager sm = StringManager.getManager();

	/**
	 * Default constructor.
	 * 
	 * @param out
	 *            PrintStream used for write command output.
	 */
	public Main(PrintStream out) {
		this.out = out;
	}

	/**
	 * Entry point of command-line application; it checks for and dispatch
	 * command an its arguments and calls method showing command help on failure
	 * parsing arguments.
	 * 
	 * @param args
	 *            Command-line arguments.
	 */
	public static void main(String[] args) {
		Main appctl = new Main(System.out);
		System.exit(appctl.run(args) ? 0 : 1); // returns ok only if command
												// completed succesfully.
	}

	/**
	 * Entry point of class.
	 * 
	 * @param args
	 *            Command-line arguments.
	 * 
	 * @return Exit status
	 */
	public boolean run(String[] args) {
		String server = null;
		String password = null;
		Command command = null;

		try {
			int argIndex = 0;

			// Parses options
			while (argIndex < args.length) {
				if (args[argIndex].equals("-s")) {
					// A trailing "-s" or "-p" with no value also raises
					// ArrayIndexOutOfBoundsException here, which shows usage.
					server = args[++argIndex];
				} else if (args[argIndex].equals("-p")) {
					password = args[++argIndex];
				} else {
					if (args[argIndex].startsWith("-")) {
						printUsage();
						return false;
					}
					break; // first command arg
				}

				argIndex++;
			}

			// When only options are given, this index runs past the end of args. The resulting
			// ArrayIndexOutOfBoundsException is caught below and turned into a usage message.
			String cmdstr = args[argIndex++]; // could raise
			// ArrayIndexOutOfBounds

			// Determines the command to execute
			if (cmdstr.equals("install"))
				command = new InstallCommand();
			else if (cmdstr.equals("uninstall"))
				command = new UninstallCommand();
			else if (cmdstr.equals("list"))
				command = new ListCommand();
			else if (cmdstr.equals("start"))
				command = new StartCommand();
			else if (cmdstr.equals("stop"))
				command = new StopCommand();
			else if (cmdstr.equals("restart"))
				command = new RestartCommand();
			else if (cmdstr.equals("list-module"))
				command = new ListModuleCommand();
			else if (cmdstr.equals("list-role"))
				command = new ListRoleCommand();
			else if (cmdstr.equals("assign-role"))
				command = new AssignRoleCommand();
			else if (cmdstr.equals("unassign-role"))
				command = new UnassignRoleCommand();
			else { // bad command
				printUsage();
				return false;
			}

			// Parse command arguments
			argIndex = command.parseArgs(args, argIndex);

			// Tests correct command-line termination
			if (argIndex < args.length) {
				printUsage();
				return false;
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			printUsage();
			return false;
		}

		// When no -s option is given, the default host and port are used.
		if (server == null)
			server = "localhost:6888";

		// Asks user for a password if not set on command-line
		if (password == null) {
			try {
				System.err.print(sm.get("appctl.enter.password"));
				System.err.flush();
				password = readPasswd(System.in);

			} catch (IOException ex) {
				ex.printStackTrace();
				return false;
			}
		}

		try {
			// The user name is always "admin". Only the password and the server come from the
			// command line.
			Management mejb = getMEJB(server, "admin", password);
			return command.run(mejb);

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads password from InputStream specified. It doesn't use java.io console
	 * capabilities hence admit password input from everywhere.
	 * 
	 * @param in
	 *            InputStream used for reading password chars.
	 * 
	 * @return A String object containing the password entered, or null if no
	 *         characters were entered.
	 */
	private String readPasswd(InputStream in) throws IOException {
		char[] lineBuffer;
		char[] buf;

		buf = lineBuffer = new char[128];

		int room = buf.length;
		int offset = 0;
		int c;

loop: 
		while (true) {
			// Reads raw bytes and casts each to char, so multi-byte input is not decoded as text.
			// The line ends at end of stream, at LF, or at CR followed by LF or end of stream.
			switch (c = in.read()) {
			case -1:
			case '\n':
				break loop;

			case '\r':
				int c2 = in.read();
				// A lone CR followed by another byte is kept: that byte is pushed back, then
				// control falls through to default, which stores the CR itself as a password
				// character.
				if ((c2 != '\n') && (c2 != -1)) {
					if (!(in instanceof PushbackInputStream))
						in = new PushbackInputStream(in);

					((PushbackInputStream) in).unread(c2);
				} else
					break loop;
			default:
				// Grows the buffer by 128 chars when it is full. The old buffer is blanked after
				// copying so the password chars do not stay in memory twice. The -1 in the new
				// room count allows for the char stored just below.
				if (--room < 0) {
					buf = new char[offset + 128];
					room = buf.length - offset - 1;
					System.arraycopy(lineBuffer, 0, buf, 0, offset);
					Arrays.fill(lineBuffer, ' ');
					lineBuffer = buf;
				}
				buf[offset++] = (char) c;
				break;
			}
		}
		
		// An empty line or an immediate end of stream yields null. That null is then passed as the
		// credential in getMEJB.
		if (offset == 0)
			return null;
		
		String ret = new String(buf, 0, offset);
		// Blanks the buffer once the String is built. The returned String still holds the
		// password.
		Arrays.fill(buf, ' ');
		return ret;
	}

	/**
	 * Writes usage body resource message.
	 */
	private void printUsage() {
		out.println(sm.get("appctl.usage"));
	}

	/**
	 * Connects Management MEJB.
	 * 
	 * @param server
	 *            Server host name (and optional port number).
	 * @param user
	 *            User name.
	 * @param password
	 *            Password.
	 * 
	 * @return New EJB stub of Management.
	 */
	Management getMEJB(String server, String user, String password) throws Exception {
		Hashtable<String, String> env;
		Context nctx;
		ManagementHome home;

		env = new Hashtable<String, String>();

		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.fensalor.naming.jndi.CNContextFactory");
		env.put(Context.PROVIDER_URL, "iiop://" + server);
		env.put(Context.SECURITY_PRINCIPAL, user);
		env.put(Context.SECURITY_CREDENTIALS, password);

		nctx = new InitialContext(env);

		home = (ManagementHome) PortableRemoteObject.narrow(
				nctx.lookup("ejb/mgmt/MEJB"), ManagementHome.class);

		return home.create();
	}

	/**
	 * Obtains proxy for J2EEDeployerMBean.
	 * 
	 * @param mejb
	 *            Management MEJB to use for retrieving JMX server.
	 * 
	 * @return Proxy to J2EEDeployerMBean associated to the specified MEJB.
	 */
	J2EEDeployerMBean getJ2EEDeployer(Management mejb) {
		return (J2EEDeployerMBean) MBeanProxy.create(J2EEDeployerMBean.class,
				mejb, J2EEDeployer.OBJECT_NAME);
	}

	/**
	 * Obtains proxy to J2EEApplicationMBean for a application whose name is
	 * specified.
	 * 
	 * @param mejb
	 *            Management EJB to use for retrieving JMX server.
	 * @param name
	 *            Name of the application whose bean is to find.
	 * 
	 * @return Proxy to specified application.
	 * 
	 * @exception InstanceNotFoundException
	 *                Raised if specified application is not found on server.
	 */
	J2EEApplicationMBean findApplication(Management mejb, String name)
			throws InstanceNotFoundException, MalformedObjectNameException,
			IOException {
		String pattern;
		Set<ObjectName> result;
		ObjectName objName;

		// The name is inserted into the pattern without quoting. A name that contains ',', '=',
		// ':' or a wildcard changes the query, or makes the ObjectName malformed.
		pattern = "*:j2eeType=J2EEApplication,name=" + name + ",*";
		result = mejb.queryNames(new ObjectName(pattern), null);

		if (result.isEmpty())
			throw new InstanceNotFoundException("No such application");

		// If several servers or domains match, the iteration order of the Set decides which one is
		// used.
		objName = result.iterator().next(); // first found

		return (J2EEApplicationMBean) MBeanProxy.create(
				J2EEApplicationMBean.class, mejb, objName);
	}

	/**
	 * Acts both as listener and filter. It passes only DeploymentNotifications for one application
	 * name and echoes their messages to System.out, not to out.
	 */
	private static class DeploymentListener implements NotificationListener,
			NotificationFilter {

		private String name;

		/** Type of the step whose end (a state other than 0) is the command's last notification. */
		private String step;

		private boolean ended;

		DeploymentListener(String name, String step) {
			this.name = name;
			this.step = step;
		}

		public void handleNotification(Notification notif, Object handback) {
			System.out.println(notif.getMessage());
			if (notif.getType().equals(step) && ((DeploymentNotification) notif).getState() != 0) {
				synchronized (this) {
					ended = true;
					notifyAll();
				}
			}
		}

		/**
		 * The connector fetches notifications after the call that sent them has returned: waits
		 * (at most 5 seconds, for a call that did nothing) until the step's end was printed, so
		 * that the listener is not removed and the JVM not left while they are on their way.
		 */
		synchronized void awaitEnd() throws InterruptedException {
			long until = System.currentTimeMillis() + 5000;
			for (long left = 5000; !ended && left > 0; left = until - System.currentTimeMillis())
				wait(left);
		}

		public boolean isNotificationEnabled(Notification notif) {
			if (!(notif instanceof DeploymentNotification))
				return false;
			return name.equals(((DeploymentNotification) notif)
					.getApplicationName());
		}
	}

	private class InstallCommand implements Command {

		/** Skips the EJB generation step before deploying. */
		boolean noverify;

		/** Whether the archive contents are uploaded through MEJB. */
		boolean remote;

		/** Application display name. */
		String appName;

		/** Application archive path. */
		String filename;

		/** Configuration file path. */
		String configName;

		/** Virtual host to deploy to. */
		String virtualHost;

		/** Base context path. */
		String baseContext;

		/**
		 * The first two arguments, application name and archive path, are required; a missing one
		 * throws ArrayIndexOutOfBoundsException. An unknown option stops parsing, and run then
		 * reports it as trailing input.
		 */
		public int parseArgs(String[] args, int argIndex) {
			appName = args[argIndex++];
			filename = args[argIndex++];

			while (argIndex < args.length) {
				if (args[argIndex].equals("-noverify")) {
					noverify = true;

				} else if (args[argIndex].equals("-remote")) {
					remote = true;

				} else if (args[argIndex].equals("-config")) {
					configName = args[++argIndex];

				} else if (args[argIndex].equals("-vhost")) {
					virtualHost = args[++argIndex];

				} else if (args[argIndex].equals("-context")) {
					baseContext = args[++argIndex];

				} else
					break; // unrecognized option

				argIndex++;
			}

			return argIndex;
		}

		public boolean run(Management mejb) throws Exception {

			String[] args = { "-nowarn", filename };

			// Unless -noverify is given, the EJB generator must succeed on the archive before
			// anything is sent to the server. If it fails, the command returns false.
			if (!noverify) {
				com.fensalor.tools.ejbgen.Main gen = new com.fensalor.tools.ejbgen.Main(
						out);

				if (!gen.generate(args))
					return false;
			}

			File archiveFile = new File(filename);
			File configFile = (configName != null) ? new File(configName)
					: null;
			// Opened before the listener is added, so that a missing file leaves none behind.
			RemoteBufferImpl archiveData = remote ? new RemoteBufferImpl(archiveFile) : null;
			RemoteBufferImpl configData = remote && configFile != null ? new RemoteBufferImpl(configFile) : null;
			J2EEDeployerMBean deployer = getJ2EEDeployer(mejb);
			ListenerRegistration lr = mejb.getListenerRegistry();
			DeploymentListener listener = new DeploymentListener(appName, "deploy.start");

			// The listener is registered before the deploy call so that progress notifications
			// raised during it are printed. Each finally block removes the listener even when the
			// deploy fails.
			lr.addNotificationListener(J2EEDeployer.OBJECT_NAME,
					listener, listener, null);

			if (remote) {
				// With -remote, the archive and config contents are sent through buffers instead
				// of paths. Otherwise the absolute local paths are passed, so the server must be
				// able to read those same paths.
				try {
					deployer.deploy(appName, archiveData, configData,
							virtualHost, baseContext, "auto");
					listener.awaitEnd();

				} finally {
					// Removes listener
					lr.removeNotificationListener(J2EEDeployer.OBJECT_NAME,
							listener);
					((Closeable) lr).close();

					// Closes files
					archiveData.close();
					// The archive buffer is closed first. If that close throws, the config buffer
					// stays open.
					if (configData != null)
						configData.close();
				}

			} else {
				try {
					deployer.deploy(appName, archiveFile.getAbsolutePath(),
							configFile == null ? null : configFile
									.getAbsolutePath(), virtualHost,
							baseContext, "auto", null, null, null, null);
					listener.awaitEnd();

				} finally {
					// Removes listener
					lr.removeNotificationListener(J2EEDeployer.OBJECT_NAME,
							listener);
					((Closeable) lr).close();
				}
			}

			return true;
		}
	}

	private class UninstallCommand implements Command {

		/** Application display name. */
		String appName;

		public int parseArgs(String[] args, int argIndex) {
			appName = args[argIndex++];
			return argIndex;
		}

		public boolean run(Management mejb) throws Exception {
			J2EEDeployerMBean deployer = getJ2EEDeployer(mejb);
			ListenerRegistration lr = mejb.getListenerRegistry();
			DeploymentListener listener = new DeploymentListener(appName, "deploy.undeploy");

			lr.addNotificationListener(J2EEDeployer.OBJECT_NAME,
					listener, listener, null);
			try {
				deployer.undeploy(appName);
				listener.awaitEnd();

			} finally {
				// Removes listener
				lr.removeNotificationListener(J2EEDeployer.OBJECT_NAME,
						listener);
				((Closeable) lr).close();
			}

			return true;
		}
	}

	private class StartCommand implements Command {

		/** Application display name. */
		String appName;

		public int parseArgs(String[] args, int argIndex) {
			appName = args[argIndex++];
			return argIndex;
		}

		public boolean run(Management mejb) throws Exception {
			J2EEApplicationMBean app = findApplication(mejb, appName);
			ListenerRegistration lr = mejb.getListenerRegistry();
			DeploymentListener listener = new DeploymentListener(appName, "deploy.start");

			lr.addNotificationListener(J2EEDeployer.OBJECT_NAME,
					listener, listener, null);
			try {
				app.start();
				listener.awaitEnd();

			} finally {
				// Removes listener
				lr.removeNotificationListener(J2EEDeployer.OBJECT_NAME,
						listener);
				((Closeable) lr).close();
			}

			return true;
		}
	}

	private class StopCommand implements Command {

		/** Application display name. */
		String appName;

		public int parseArgs(String[] args, int argIndex) {
			appName = args[argIndex++];
			return argIndex;
		}

		public boolean run(Management mejb) throws Exception {
			J2EEApplicationMBean app = findApplication(mejb, appName);
			ListenerRegistration lr = mejb.getListenerRegistry();
			DeploymentListener listener = new DeploymentListener(appName, "deploy.stop");

			lr.addNotificationListener(J2EEDeployer.OBJECT_NAME,
					listener, listener, null);
			try {
				app.stop();
				listener.awaitEnd();

			} finally {
				// Removes listener
				lr.removeNotificationListener(J2EEDeployer.OBJECT_NAME,
						listener);
				((Closeable) lr).close();
			}

			return true;
		}
	}

	private class RestartCommand implements Command {

		/** Application display name. */
		String appName;

		public int parseArgs(String[] args, int argIndex) {
			appName = args[argIndex++];
			return argIndex;
		}

		public boolean run(Management mejb) throws Exception {
			J2EEApplicationMBean app = findApplication(mejb, appName);
			ListenerRegistration lr = mejb.getListenerRegistry();
			DeploymentListener listener = new DeploymentListener(appName, "deploy.start");

			lr.addNotificationListener(J2EEDeployer.OBJECT_NAME,
					listener, listener, null);
			try {
				app.restart();
				listener.awaitEnd();

			} finally {
				// Removes listener
				lr.removeNotificationListener(J2EEDeployer.OBJECT_NAME,
						listener);
				((Closeable) lr).close();
			}

			return true;
		}
	}

	private class ListCommand implements Command {

		public int parseArgs(String[] args, int argIndex) {
			return argIndex;
		}

		public boolean run(Management mejb) throws Exception {
			String pattern;
			Set<ObjectName> result;
			ObjectName objName;

			pattern = "*:j2eeType=J2EEApplication,*";
			result = mejb.queryNames(new ObjectName(pattern), null);

			// Both tables are 78 columns wide. Each formatLine cell layout must keep start+width
			// at or below 78, and leave one blank column between cells.
			char[] line = new char[78];

			// Writes header
			out.println(sm.get("appctl.list.title"));
			Arrays.fill(line, '-');
			out.println(line);

			for (Iterator<ObjectName> it = result.iterator(); it.hasNext();) {
				objName = it.next();
				J2EEApplicationMBean app = (J2EEApplicationMBean) MBeanProxy
						.create(J2EEApplicationMBean.class, mejb, objName);
				String name = app.getName();
				String desc = app.getDescription();
				String state = app.getStateString();

				formatLine(line, name, desc, state);
				out.println(line);
			}

			return true;
		}

		private void formatLine(char[] line, String name, String description,
				String state) {
			Arrays.fill(line, ' ');
			// The layout is name in columns 0-19, description in 21-66, and state in 68-77.
			formatCell(line, 0, 20, name);
			formatCell(line, 21, 46, description);
			formatCell(line, 68, 10, state);
		}
	}

	private class ListModuleCommand implements Command {

		String appName;

		public int parseArgs(String[] args, int argIndex) {
			appName = args[argIndex++];
			return argIndex;
		}

		public boolean run(Management mejb) throws Exception {
			J2EEApplicationMBean app = findApplication(mejb, appName);
			String[] modules = app.getModules();
			char[] line = new char[78];

			// Writes header
			out.println(sm.get("appctl.module.list.title"));
			Arrays.fill(line, '-');
			out.println(line);

			for (int i = 0; i < modules.length; i++) {
				J2EEModuleMBean module = (J2EEModuleMBean) MBeanProxy.create(
						J2EEModuleMBean.class, mejb, new ObjectName(modules[i]));

				String name = module.getName();
				String type = module.getModuleType().toString();
				String desc = module.getDescription();

				formatLine(line, name, type, desc);
				out.println(line);
			}

			return true;
		}

		private void formatLine(char[] line, String name, String type,
				String desc) {
			Arrays.fill(line, ' ');
			// The layout is name in columns 0-19, type in 21-26, and description in 28-77.
			formatCell(line, 0, 20, name);
			formatCell(line, 21, 6, type);
			formatCell(line, 28, 50, desc);
		}
	}

	private class ListRoleCommand implements Command {

		String appName;

		public int parseArgs(String[] args, int argIndex) {
			appName = args[argIndex++];
			return argIndex;
		}

		public boolean run(Management mejb) throws Exception {
			J2EEApplicationMBean app = findApplication(mejb, appName);
			Role[] roles = app.getSecurityRoles();

			for (int i = 0; i < roles.length; i++) {
				String roleName = roles[i].getName();
				String description = roles[i].getDescription();
				String[] users = app.getAssignedUsers(roleName);
				String[] groups = app.getAssignedGroups(roleName);

				out.print("Role: " + roleName);

				if (description != null && description.length() > 0)
					out.print(" (" + description + ')');

				out.println();
				out.print("  users: ");

				for (int j = 0; j < users.length; j++)
					out.print(" " + users[j]);

				out.println();
				out.print("  groups:");

				for (int j = 0; j < groups.length; j++)
					out.print(" " + groups[j]);

				out.println();
				out.println();
			}

			return true;
		}
	}

	private class AssignRoleCommand implements Command {

		String appName;

		String roleName;

		String[] users;

		String[] groups;

		public int parseArgs(String[] args, int argIndex) {
			appName = args[argIndex++];
			roleName = args[argIndex++];

			List<String> u = Utils.newList();
			List<String> g = Utils.newList();
			boolean isUser = true;

			// After app and role, the remaining words are sorted into users or groups. "-u" and
			// "-g" switch the target list and may repeat. Words before any flag count as users,
			// and this loop consumes every remaining argument.
			while (argIndex < args.length) {
				if (args[argIndex].equals("-u")) {
					isUser = true;
				} else if (args[argIndex].equals("-g")) {
					isUser = false;
				} else if (isUser) {
					u.add(args[argIndex]);
				} else {
					g.add(args[argIndex]);
				}

				argIndex++;
			}

			users = u.toArray(new String[u.size()]);
			groups = g.toArray(new String[g.size()]);
			return argIndex;
		}

		public boolean run(Management mejb) throws Exception {
			J2EEApplicationMBean app = findApplication(mejb, appName);
			app.assignRole(roleName, users, groups);
			return true;
		}
	}

	private class UnassignRoleCommand implements Command {

		String appName;

		String roleName;

		public int parseArgs(String[] args, int argIndex) {
			// Takes exactly two arguments, application name and role name. Any extra word is
			// reported as trailing input.
			appName = args[argIndex++];
			roleName = args[argIndex++];
			return argIndex;
		}

		public boolean run(Management mejb) throws Exception {
			J2EEApplicationMBean app = findApplication(mejb, appName);
			app.unassignRole(roleName);
			return true;
		}
	}

	/**
	 * Copies s into line[start..start+max_len). Up to max_len chars are copied as is; longer
	 * strings keep their first max_len-3 chars and end in "...". Example with max_len 10 and a
	 * 14-char name: chars 0-6 are copied, 7-9 become dots, and the rest is dropped. A null string
	 * leaves the cell blank. The caller must keep start+max_len within the line length.
	 */
	static void formatCell(char[] line, int start, int max_len, String s) {
		if (s == null)
			return;

		for (int i = 0; i < s.length(); i++) {
			// A string of length up to max_len-3 is copied whole. A string of length max_len-2 to
			// max_len still gets dots from index max_len-3, so its tail is replaced even though it
			// would fit.
			if (i < max_len - 3)
				line[start + i] = s.charAt(i);
			else if (i >= max_len)
				return;
			else
				line[start + i] = '.';
		}
	}
}
