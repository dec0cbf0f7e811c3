/*
 * Runs an interactive console wizard that creates a domain, removes one, or builds a domain
 * template, filling one DomainConfig from user answers and handing it to DomainManager. execute
 * prints the banner, initializes the manager from the com.fensalor.home property, loads the
 * existing domains, asks for a task and then saves through the manager. Each task runs a fixed
 * chain of define* prompts that write into the shared domain field. A finish step then starts the
 * progress thread before the long manager call. Once the work is done, execute sets the static
 * finished flag and joins that thread.
 */
package com.fensalor.tools.domain;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.jdbc.DataSourceConfig;
import com.fensalor.server.Version;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DomainExecutor {

	/**
	 * The single config that every define* step writes into; finishCreate and finishBuild hand it
	 * to the manager once all prompts are answered.
	 */
	private DomainConfig domain = new DomainConfig();

	private DomainManager manager = new DomainManager();

	/**
	 * Existing domains as loaded in execute; used to list them, to reject duplicate names and to
	 * pick a domain by number. It is empty until execute assigns it.
	 */
	private List<DomainConfig> domains = Utils.newList();

	/**
	 * Task codes match the order of the three menu lines printed by chooseTask, so the number the
	 * user types is used directly as the code.
	 */
	private static final int CREATE_DOMAIN = 1;

	private static final int REMOVE_DOMAIN = 2;

	private static final int BUILD_DOMAIN_TEMPLATE = 3;

	private static StringManager sm = StringManager.getManager();

	/**
	 * Prints dots while a long manager call runs. A Thread can be started only once, and each task
	 * path starts it at most once.
	 */
	private Thread progress = new Thread(new ProgressMonitor());

	/**
	 * Written by execute after the work is saved and polled by ProgressMonitor to end its loop;
	 * being static it is shared by all instances.
	 */
	private static boolean finished = false;

	/**
	 * Offered as defaults by readPort, so accepting the prompt keeps 6888 for the plain port and
	 * 6889 for SSL.
	 */
	private static final String DEFAULT_BIND_PORT = "6888";

	private static final String DEFAULT_SECURITY_PORT = "6889";

	// package visible only, can not create by others
	DomainExecutor() {
	}

	/**
	 * Returns false when the com.fensalor.home property is missing or blank. In that case the
	 * manager is never initialized and execute exits with status -1.
	 */
	public boolean initialize() {
		String fensalorHome = null;

		fensalorHome = System.getProperty("com.fensalor.home");

		if (fensalorHome == null || fensalorHome.trim().equals("")) {
			return false;
		}

		// Daemon status must be set before start(), and it keeps the dot printer from holding the
		// JVM open on its own.
		progress.setDaemon(true);

		return manager.initialize(fensalorHome);
	}

	public void execute() {
		try {
			DomainUtil.println("");
			displayVersion();
			DomainUtil.println("");

			if (!initialize()) {
				DomainUtil.err(sm.get("init.failed"));
				System.exit(-1);
			}

			// cleanup runs before loading and again in the finally block, so it happens on
			// success, on failure and on the exit path.
			manager.cleanup();

			manager.loadDomain();

			domains = manager.getDomains();

			switch (chooseTask()) {
			case CREATE_DOMAIN:
				createDomain();
				break;

			case REMOVE_DOMAIN:
				removeDomain();
				break;

			case BUILD_DOMAIN_TEMPLATE:
				buildDomainTemplate();
				break;

			default:
				break;
			}

			manager.saveDomain();

			// Setting the flag ends the monitor within about one 10 ms sleep, and join waits for
			// that. If no task started the thread (remove, or an unmatched code), it is not alive
			// and join returns at once.
			finished = true;

			progress.join();

			DomainUtil.println("");
			DomainUtil.println("");
			DomainUtil.println(sm.get("main.success"));
		} catch (Throwable e) {
			DomainUtil.err(sm.get("main.failed"));
			e.printStackTrace();
			return;
		} finally {
			manager.cleanup();
		}
	}

	public void displayVersion() {
		String line = "-----------------------------------------------------------";
		DomainUtil.println(line);
		DomainUtil.println(sm.get("main.version.title"), true, line.length());
		DomainUtil.println(sm.get("main.version.name") + Version.PRODUCT + " "
				+ Version.VERSION, true, line.length());
		DomainUtil.println("", true, line.length());
		DomainUtil.println(sm.get("main.version.company"), true, line.length());
		DomainUtil.println(sm.get("main.version.copyright"), true, line
				.length());
		DomainUtil.println(line);
	}

	private int chooseTask() throws IOException {
		DomainUtil.println(sm.get("task.choose.title"), true, true);
		DomainUtil.println(sm.get("task.choose.desc"), false, true);
		DomainUtil.println("    " + sm.get("task.choose.one"));
		DomainUtil.println("    " + sm.get("task.choose.two"));
		DomainUtil.println("    " + sm.get("task.choose.three"));
		DomainUtil.println("");
		// Bounds 1 and 3 cover exactly the three listed options.
		return DomainUtil.readInt(sm.get("task.choose.tips"), 1, 3);
	}

	private void createDomain() throws Exception {
		DomainUtil.println("");
		DomainUtil.println("");
		DomainUtil.println(sm.get("create.domain.title"), true, true);
		DomainUtil.println(sm.get("create.domain.desc"), false, true);
		// The line read here is discarded; the call only makes the wizard wait for input before
		// going on.
		DomainUtil.readString(sm.get("create.domain.tips"), null);
		defineDomainSource();
		// Must come after defineDomainSource, which sets the template path this load reads. It
		// must also come before the later steps, which add to the loaded resources.
		manager.loadResourceFromTemplate(domain);
		defineDomainInfo();
		defineServerInfo();
		defineAdvancedOption();
		finishCreate();
	}

	private void removeDomain() throws Exception {
		DomainUtil.println("");
		DomainUtil.println(sm.get("remove.domain.title"), true, true);
		DomainUtil.println(sm.get("remove.domain.desc"), false, true);
		DomainUtil.readString(sm.get("remove.domain.tips"), null);

		String name = selectDomain();

		manager.removeDomain(name,false);
		
	}

	/**
	 * Prints the domains numbered from 1 and maps the choice back to a 0-based index: with three
	 * domains, typing 2 gives index 1, the second entry. It returns null at once when the list is
	 * empty.
	 */
	private String selectDomain() throws IOException {
		String name = null;
		int index = 0;
		DomainUtil.println("");
		DomainUtil.println(sm.get("select.domain.title"), true, true);
		DomainUtil.println(sm.get("select.domain.desc"), false, true);

		if (domains.size() == 0) {
			DomainUtil.println(sm.get("select.domain.empty"));
			return name;
		}

		for (int i = 0; i < domains.size(); i++) {
			DomainUtil.println("    " + (i + 1) + "- "
					+ domains.get(i).getName());
		}

		DomainUtil.println("");

		index = DomainUtil.readInt(sm.get("select.domain.tips"), 1, domains
				.size()) - 1;

		name = domains.get(index).getName();
		return name;
	}

	/**
	 * A null path returns without starting the progress thread. Otherwise the thread is started
	 * and the directory is handed to FileUtil.removeDir.
	 */
	private void finishRemove(String path) {
		if (path == null) {
			return;
		}
		DomainUtil.println("");
		DomainUtil.println(sm.get("main.wait"), true, true);
		progress.start();
		FileUtil.removeDir(new File(path));
	}

	private void buildDomainTemplate() throws Exception {
		DomainUtil.println("");
		DomainUtil.println(sm.get("build.template.title"), true, true);
		DomainUtil.println(sm.get("build.template.desc"), false, true);
		DomainUtil.readString(sm.get("build.template.tips"), null);

		// The arrow marks option one, matching the trailing default argument 1 given to readInt.
		int select = 1;
		DomainUtil.println(sm.get("build.template.select.title"), true, true);
		DomainUtil.println(sm.get("build.template.select.desc"), false, true);
		DomainUtil.println("");
		DomainUtil.println("  ->" + sm.get("build.template.select.one"));
		DomainUtil.println("    " + sm.get("build.template.select.two"));
		DomainUtil.println("");
		select = DomainUtil.readInt(sm.get("build.template.select.tips"), 1, 2,
				1);

		// Any choice other than 2 builds from an existing domain. Its root and name are copied in
		// so loadResourceFromDomain can read it. defineTemplateInfo then overwrites both with the
		// template's location, so that order must stay.
		if (select != 2) {
			String domainName = selectDomain();
			DomainConfig destDomain=null;
			for (DomainConfig conf : domains) {
				if (conf.getName().equals(domainName.trim())) {
					domain.setRoot(conf.getRoot());
					domain.setName(conf.getName());
					break;
				}
			}
			manager.loadResourceFromDomain(domain);
			defineTemplateInfo();
		} else {

			// Building from a template asks for data sources and applications directly, whereas
			// createDomain only reaches them through the advanced option.
			defineDomainSource();
			manager.loadResourceFromTemplate(domain);
			defineTemplateInfo();
			defineDataSources();
			defineJ2EEApplications();
		}

		finishBuild();
	}

	/**
	 * The path prompt defaults to the manager's template root, and the template's root is that
	 * path plus the name. Entering /opt/t and web on Unix gives /opt/t/web.
	 */
	private void defineTemplateInfo() throws IOException {
		String path = null;
		String name = null;
		DomainUtil.println("");
		DomainUtil.println(sm.get("define.template.title"), true, true);
		DomainUtil.println(sm.get("define.template.location.desc")
				+ manager.getTemplateRoot().getAbsolutePath(), false, true);
		DomainUtil.println(sm.get("define.template.location.tips"), false, true);
		path = DomainUtil.readPath("    "
				+ sm.get("define.template.location.label"), manager
				.getTemplateRoot().getAbsolutePath());

		DomainUtil.println("");
		DomainUtil.println(sm.get("define.template.name.desc"), false, true);
		name = DomainUtil.readString("    "
				+ sm.get("define.template.name.label"), false);
		domain.setName(name);
		domain.setRoot(path + File.separator + name);
	}

	private void defineDomainSource() throws IOException {
		DomainUtil.println("");
		DomainUtil.println(sm.get("define.domain.source.title"), true, true);
		DomainUtil.println(sm.get("define.domain.source.desc"), false, true);
		DomainUtil.println("");
		DomainUtil.println("  ->" + sm.get("define.domain.source.one"));
		DomainUtil.println("    " + sm.get("define.domain.source.two"));
		DomainUtil.println("");
		// Type 1 (the default) leads to a choice between the two built-in templates, and type 2
		// asks for a template file.
		domain.setType(DomainUtil.readInt(
				sm.get("define.domain.source.tips"), 1, 2, 1));
		// type 2: domain created from a custom template file
		if (domain.getType() == 2) {
			String location = null;
			DomainUtil.println("");
			DomainUtil.println(sm.get("define.domain.template.title"), true,
					true);
			DomainUtil.println(sm.get("define.domain.template.desc"), false,
					true);

			// Repeats until isValidTemplateFile accepts the input. The only way out is a valid
			// location.
			while (true) {
				location = DomainUtil.readString(sm
						.get("define.domain.template.location.label"));

				if (DomainUtil.isValidTemplateFile(location)) {
					domain.setTemplate(location);
					return;
				}

				DomainUtil.println("");
				DomainUtil.println(sm
						.get("define.domain.template.location.error"), false,
						true);
			}
		} else {
			DomainUtil.println("");
			DomainUtil.println(sm.get("define.domain.default.template.title"),
					true, true);
			DomainUtil.println(sm.get("define.domain.default.template.desc"),
					false, true);
			DomainUtil.println("");
			DomainUtil.println("  ->"
					+ sm.get("define.domain.default.template.one"));
			DomainUtil.println("    "
					+ sm.get("define.domain.default.template.two"));
			DomainUtil.println("");
			int defaultTemplate = DomainUtil.readInt(sm
					.get("define.domain.default.template.tips"), 1, 2, 1);

			// Choice 1, the default, picks the lite template; any other value picks the full one.
			if (defaultTemplate == 1) {
				domain
						.setTemplate(manager.getDefaultLiteTemplate()
								.getAbsolutePath());
			} else {
				domain
						.setTemplate(manager.getDefaultFullTemplate()
								.getAbsolutePath());
			}
		}
	}

	/**
	 * The location defaults to the domains root, and the root becomes location plus separator plus
	 * name. Names are compared ignoring case, so Prod is rejected when prod exists, and the prompt
	 * repeats until the name is new.
	 */
	private void defineDomainInfo() throws IOException {
		String name = null;
		String path = null;
		boolean duplicate = true;
		DomainUtil.println("");
		DomainUtil.println(sm.get("define.domain.title"), true, true);
		DomainUtil.println(sm.get("define.domain.location.desc")
				+ manager.getDomainsRoot().getAbsolutePath(), false, true);
		DomainUtil.println(sm.get("define.domain.location.tips"));
		DomainUtil.println("");
		path = DomainUtil.readPath("    "
				+ sm.get("define.domain.location.label"), manager
				.getDomainsRoot().getAbsolutePath());

		DomainUtil.println("");
		DomainUtil.println(sm.get("define.domain.name.desc"), false, true);
		DomainUtil.println(sm.get("define.domain.name.exist"), false, false);

		for (int i = 0; i < domains.size(); i++) {
			DomainUtil.println("    " + (i + 1) + "- "
					+ domains.get(i).getName());
		}

		DomainUtil.println("");

		while (duplicate) {
			duplicate = false;

			name = DomainUtil.readString("    "
					+ sm.get("define.domain.name.label"), false);

			// This loop variable hides the domain field, which is why the assignments after the
			// loop use this.domain.
			for (DomainConfig domain : domains) {
				if (domain.getName().equalsIgnoreCase(name)) {
					duplicate = true;
					DomainUtil.println(sm.get("define.domain.error"), false,
							true);
					break;
				}
			}
		}

		this.domain.setName(name);
		this.domain.setRoot(path + File.separator + name);
	}

	private void defineServerInfo() throws IOException {
		ServerConfig server = new ServerConfig();
		DomainUtil.println("");
		DomainUtil.println(sm.get("define.server.title"), true, true);
		DomainUtil.println(sm.get("define.server.port.desc"), false, true);
		DomainUtil.println(sm.get("define.server.port.tips"));
		DomainUtil.println("");
		// SSL is always enabled here. Both ports are prompted, with the class defaults used when
		// the user accepts them.
		server.setPort(DomainUtil.readPort("    "
				+ sm.get("define.server.port.label"), DEFAULT_BIND_PORT));

		DomainUtil.println("");
		server.setEnabledSSL(true);

		DomainUtil.println("");
		DomainUtil.println(sm.get("define.server.sslport.desc"), false, true);
		DomainUtil.println(sm.get("define.server.sslport.tips"));
		server.setSSLPort(DomainUtil.readPort("    "
				+ sm.get("define.server.sslport.label"), DEFAULT_SECURITY_PORT));

		domain.setServer(server);
	}

	/**
	 * Asks whether to add data sources and loops while the answer is yes, with no as the default.
	 * A name is checked ignoring case against the data sources already in the domain, including
	 * any loaded from the template, and is asked for again until it is unused.
	 */
	private void defineDataSources() throws IOException {
		boolean duplicate = true;
		String name = null;

		DomainUtil.println("");
		DomainUtil.println(sm.get("define.datasource.title"), true, true);
		DomainUtil.println(sm.get("define.datasource.desc"), false, true);
		DomainUtil.println(sm.get("define.datasource.tips"), false, true);

		boolean b = DomainUtil.readBoolean("    "
				+ sm.get("define.datasource.question"), false);

		if (!b) {
			return;
		}

		do {
			DataSourceConfig ds = null;
			duplicate = true;
			DomainUtil.println("");
			DomainUtil.println(sm.get("define.datasource.name.desc"), false,
					true);

			while (duplicate) {
				duplicate = false;

				name = DomainUtil.readString("    "
						+ sm.get("define.datasource.name.label"), false);

				for (DataSourceConfig config : domain.getDatasources()) {
					if (config.getName().equalsIgnoreCase(name)) {
						duplicate = true;
						DomainUtil.println(sm.get("define.datasource.error"),
								false, true);
						break;
					}
				}
			}

			ds = new DataSourceConfig(name);
			DomainUtil.println("");
			DomainUtil.println(sm.get("define.datasource.jndiname.desc"),
					false, true);
			ds.setJndiName(DomainUtil.readString("    "
					+ sm.get("define.datasource.jndiname.label"), false));

			DomainUtil.println("");
			DomainUtil.println(sm.get("define.datasource.driver.desc"), false,
					true);
			ds.setDriverClassName(DomainUtil.readString("    "
					+ sm.get("define.datasource.driver.label"), false));

			DomainUtil.println("");
			DomainUtil.println(sm.get("define.datasource.url.desc"), false,
					true);
			ds.setConnectionURL(DomainUtil.readString("    "
					+ sm.get("define.datasource.url.label"), false));

			DomainUtil.println("");
			DomainUtil.println(sm.get("define.datasource.user.desc"), false,
					true);
			// User and password are not dedicated fields; they are stored as connection properties
			// under the keys user and password.
			ds.setConnectionProperty("user",DomainUtil.readString("    "
					+ sm.get("define.datasource.user.label"), false));

			DomainUtil.println("");
			DomainUtil.println(sm.get("define.datasource.password.desc"),
					false, true);
			ds.setConnectionProperty("password",DomainUtil.readString("    "
					+ sm.get("define.datasource.password.label")));

			DomainUtil.println("");

			domain.addDataSource(ds);

			// Prints the success text as a prompt and discards the reply, pausing before the next
			// question.
			DomainUtil.readString(sm.get("define.datasource.success"));
			DomainUtil.println("");
			DomainUtil.println(sm.get("define.datasource.desc"), false, true);
			DomainUtil.println(sm.get("define.datasource.tips"), false, true);

			b = DomainUtil.readBoolean("    "
					+ sm.get("define.datasource.question"), false);

		} while (b);
	}

	/**
	 * Loops like defineDataSources, rejecting names already used by the domain's applications. The
	 * base is asked for again until isValidJ2EEApp accepts it.
	 */
	private void defineJ2EEApplications() throws IOException {
		boolean b = false;
		String name = null;
		String base = null;
		boolean duplicate = true;

		DomainUtil.println("");
		DomainUtil.println(sm.get("define.application.title"), true, true);
		DomainUtil.println(sm.get("define.application.desc"), false, true);
		DomainUtil.println(sm.get("define.application.tips"), false, true);

		b = DomainUtil.readBoolean("    "
				+ sm.get("define.application.question"), false);

		if (!b) {
			return;
		}

		do {
			J2EEApplication app = null;
			duplicate = true;

			DomainUtil.println("");
			DomainUtil.println(sm.get("define.application.name.desc"), false,
					true);

			while (duplicate) {
				duplicate = false;
				name = DomainUtil.readString("    "
						+ sm.get("define.application.name.label"), false);

				for (J2EEApplication app1 : domain.getApplications()) {
					if (app1.getName().equalsIgnoreCase(name)) {
						duplicate = true;
						DomainUtil
								.println(sm.get("define.application.error"),
										false, true);
						break;
					}
				}
			}

			DomainUtil.println("");
			DomainUtil.println(sm.get("define.application.base.desc"), false,
					true);

			while (true) {
				base = DomainUtil.readString("    "
						+ sm.get("define.application.base.label"), false);
				if (DomainUtil.isValidJ2EEApp(base)) {

					File root = new File(base);
					File dest = null;
					String webname=null;
					// A single file keeps its file name and a directory keeps its folder name
					// under the applications root. For /home/x/shop.war that gives dest
					// applicationsRoot/shop.war and app path applications/shop.war.
					if (root.isFile()) {
						dest = new File(manager.getApplicationsRoot(), root.getName());
						FileUtil.copyFile(root, dest);
						webname=root.getName();
					} else {
						webname=DomainUtil.getFolderName(base);
						dest = new File(manager.getApplicationsRoot(), webname);
						FileUtil.copyDir(root, dest);
					}

					DomainUtil.println("");
					// The recorded location is relative, built from applications/ and the copied
					// name, not the absolute destination path.
					app = new J2EEApplication(name, "applications/"+webname, null);
					domain.addJ2EEApplication(app);
					DomainUtil.readString(sm
							.get("define.application.success"));
					break;

				}
				DomainUtil.println(sm.get("define.application.base.error"),
						false, true);
			}

			DomainUtil.println("");
			DomainUtil.println(sm.get("define.application.desc"), false, true);
			DomainUtil.println(sm.get("define.application.tips"), false, true);

			b = DomainUtil.readBoolean("    "
					+ sm.get("define.application.question"), false);

		} while (b);
	}

	private void defineAdvancedOption() throws IOException {
		boolean duplicate = true;
		String name = null;

		DomainUtil.println("");
		DomainUtil.println(sm.get("define.advanced.option.title"), true, true);
		DomainUtil.println(sm.get("define.advanced.option.desc"), false, true);
		DomainUtil.println(sm.get("define.advanced.option.tips"), false, true);

		// Defaults to no. A yes runs the data source prompts first and then the application
		// prompts.
		boolean b = DomainUtil.readBoolean(sm
				.get("define.advanced.option.question"), false);

		if (!b) {
			return;
		}

		defineDataSources();
		defineJ2EEApplications();
	}

	private void finishCreate() throws Exception {
		DomainUtil.println("");
		DomainUtil.println(sm.get("main.wait"), true, true);
		// Started before the manager call so dots appear while it works. execute sets finished
		// afterwards and joins the thread.
		progress.start();
		manager.createDomain(domain);
	}

	private void finishBuild() throws Exception {
		DomainUtil.println("");
		DomainUtil.println(sm.get("main.wait"), true, true);
		progress.start();
		manager.buildTemplate(domain);
	}

	/**
	 * Prints one dot after each 10 ms sleep until it sees finished, which is checked before every
	 * sleep. An interrupt is ignored and still followed by a dot, so only the flag ends the loop.
	 */
	class ProgressMonitor implements Runnable {
		@Override
		public void run() {
			while (true) {
				try {
					if (finished) {
						break;
					}
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				DomainUtil.print(".");
			}
		}
	}
}
