/*
 * Creates, updates and removes server domains, each a directory under fensalorHome listed by name
 * and path in domains.xml. initialize must run first, since every other method builds its paths
 * from the fields it sets. A new domain is staged in a temporary directory.
 * loadResourceFromTemplate or loadResourceFromDomain fills that directory and reads its data
 * sources and applications into the DomainConfig. createDomain or buildTemplate then writes the
 * config back into the staged copy and either copies it to the domain root or packs it into a jar.
 * updateDomain and updateCookieConfig edit an existing domain's files in place, mostly by writing
 * a sibling temp file and renaming it over the original.
 */
package com.fensalor.tools.domain;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEDeployer;
import com.fensalor.jdbc.DataSourceConfig;
import com.fensalor.jdbc.JDBCConfig;
import com.fensalor.server.Config;
import com.fensalor.service.ServiceConfig;
import com.fensalor.service.ServiceConfigParser;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.InputSource;

public class DomainManagerAuto {
	/**
	 * Domains known to this manager: loadDomain and createDomain add to it, removeDomain drops
	 * from it, and only saveDomain writes it back to domainsFile.
	 */
	private Set<DomainConfig> domains = Utils.newSet();

	/**
	 * Installation root; null until initialize succeeds, and every path field below is resolved
	 * from it directly or through tempfilesRoot and templateRoot.
	 */
	private String fensalorHome = null;

	// 指向模板根目录
	private File templateRoot = null;

	// 指向域目录
	private File domainsRoot = null;

	// 指向临时目录
	private File tempfilesRoot = null;

	/**
	 * Sits inside the staging directory, so cleanup, createDomain and buildTemplate remove it
	 * along with that directory.
	 */
	private File applicationsRoot = null;

	/**
	 * defaultTemplate and defaultLiteTemplate both point at basic.jar; loadResourceFromTemplate
	 * falls back to defaultTemplate when a config names no template.
	 */
	private File defaultTemplate = null;

	private File defaultLiteTemplate = null;

	private File defaultFullTemplate = null;

	// 域列表域名到路径的映射文件
	private File domainsFile = null;

	// dataSources.xml文件
	private File datasourcesFile = null;

	/**
	 * Server config inside the staging copy; createDomain rewrites its Muxer service through
	 * replaceServer before the copy is moved.
	 */
	private File fensalorFile = null;

	private File applicationsFile = null;

	/**
	 * setenv script in the staging copy, picked per OS in initialize and rewritten by replaceEnv.
	 */
	private File fensalorEnvFile = null;

	/**
	 * 初始化，根目录和模板目录的路径.
	 * 
	 * @param fensalorHome 根目录的路径.
	 * @param domainName 临时目录的后缀.
	 */
	public boolean initialize(String fensalorHome, String domainName) {
		// A null or blank home returns false before any field is set, leaving the manager
		// unusable.
		if (fensalorHome == null || fensalorHome.trim().length() == 0)
			return false;

		// The thread id and domainName give each thread and domain its own staging directory; for
		// example thread 12 with name "web" stages into "tempfiles12web".
		long threadId = Thread.currentThread().getId();
		this.fensalorHome = fensalorHome;
		domainsRoot = new File(fensalorHome, "domains");
		tempfilesRoot = new File(fensalorHome, "tempfiles" + threadId + domainName);
		templateRoot = new File(fensalorHome, "templates");

		applicationsRoot = new File(tempfilesRoot, "applications");

		defaultTemplate = new File(templateRoot, "basic.jar");
		defaultLiteTemplate = new File(templateRoot, "basic.jar");
		defaultFullTemplate = new File(templateRoot, "cluster.jar");

		domainsFile = new File(fensalorHome, "domains.xml");

		datasourcesFile = new File(tempfilesRoot, "config/datasources.xml");

		fensalorFile = new File(tempfilesRoot, "config/fensalor.conf");

		applicationsFile = new File(tempfilesRoot, "config/server.xml");

		// replaceEnv handles both the "set NAME=" form used in Windows scripts and the plain
		// "NAME=" form.
		if (System.getProperty("os.name").startsWith("Windows"))
			fensalorEnvFile = new File(tempfilesRoot, "bin/setenv.cmd");
		else
			fensalorEnvFile = new File(tempfilesRoot, "bin/setenv");

		return true;
	}

	/**
	 * 加载临时目录中配置的数据源.
	 * 
	 * @return 数据源配置数组
	 */
	private DataSourceConfig[] loadDataSources() throws Exception {
		// Reads the staging copy's datasources.xml, so a loadResource method must have filled
		// tempfilesRoot first.
		JDBCConfig config = null;
		config = new JDBCConfig(datasourcesFile);
		return config.getDataSources();
	}

	/**
	 * Reads data sources from an existing domain's own directory, with its root resolved against
	 * fensalorHome, and stores them on the given config, which is also returned.
	 */
	public DomainConfig loadDataSources(DomainConfig config) throws Exception {
		JDBCConfig jdbcconfig = null;
		File domainRoot = new File(fensalorHome, config.getRoot());
		File dsFile = new File(domainRoot, "config/datasources.xml");
		jdbcconfig = new JDBCConfig(dsFile);
		config.setDatasources(jdbcconfig.getDataSources());
		return config;
	}

	/**
	 * 加载服务器中配置的应用.
	 * 
	 * @return 服务器中配置的应用服务对象列表
	 */
	private List<J2EEApplication> loadJ2EEApplications() throws Exception {
		// No path is passed here; the loadResource methods call Config.setServerRoot with
		// tempfilesRoot just before calling this.
		J2EEDeployer deployer = new J2EEDeployer();
		deployer.loadConfig();
		return deployer.getUserApps();
	}

	public DomainConfig loadJ2EEApplications(DomainConfig config) throws Exception {
		File dest = new File(fensalorHome, config.getRoot());
		// Changes the process-wide server root to this domain and leaves it there until another
		// method sets it again.
		Config.setServerRoot(dest.getAbsolutePath());
		J2EEDeployer deployer = new J2EEDeployer();
		deployer.loadConfig();
		config.setApplications(deployer.getUserApps());
		return config;
	}

	/**
	 * Loads the current config, replaces only the user applications with the config's list, and
	 * saves; it acts on whatever server root was set last.
	 */
	private void saveJ2EEApplications(DomainConfig config) throws Exception {
		J2EEDeployer deployer = new J2EEDeployer();
		deployer.loadConfig();   // keeps the file's system applications
		deployer.setUserApps(config.getApplications());
		deployer.saveConfig();
	}

	/**
	 * Merges rather than replaces: a config data source is added only when the staging file has no
	 * entry with its name. Example: file holds A, config holds A and B, and the result is the
	 * file's A plus the config's B.
	 */
	private void saveDataSources(DomainConfig config) throws Exception {
		// config/datasources.xml
		File tempFile = new File(datasourcesFile.getAbsolutePath() + ".bak");
		JDBCConfig jdbcConfig = null;
		jdbcConfig = new JDBCConfig(datasourcesFile);
		List<DataSourceConfig> datasources = config.getDatasources();
		for (DataSourceConfig ds : datasources) {
			if (jdbcConfig.getDataSource(ds.getName()) == null) {
				jdbcConfig.addDataSource(ds);
			}
		}
		XmlWriter out = null;
		// The result goes to a .bak sibling first; the original is deleted and replaced by it only
		// after the write completes.
		out = new XmlWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
		out.writeXmlDeclaration("UTF-8");
		jdbcConfig.writeXml(out);
		out.close();

		datasourcesFile.delete();
		tempFile.renameTo(datasourcesFile);
	}

	/**
	 * Unlike saveDataSources, this starts from an empty JDBCConfig, so the domain's
	 * datasources.xml ends up holding only the config's list; a later entry whose name is already
	 * present is skipped.
	 */
	private void updateDataSources(DomainConfig config) throws Exception {
		// config/datasources.xml
		File domainRoot = new File(fensalorHome, config.getRoot());
		File dsFile = new File(domainRoot, "config/datasources.xml");
		File tempFile = new File(domainRoot, "config/datasources.xml.bak");
		if (!tempFile.exists()) {
			tempFile.createNewFile();
		}
		JDBCConfig jdbcConfig = null;
		jdbcConfig = new JDBCConfig();
		List<DataSourceConfig> datasources = config.getDatasources();
		for (DataSourceConfig ds : datasources) {
			if (jdbcConfig.getDataSource(ds.getName()) == null) {
				jdbcConfig.addDataSource(ds);
			}
		}
		XmlWriter out = null;
		out = new XmlWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
		out.writeXmlDeclaration("UTF-8");
		jdbcConfig.writeXml(out);
		out.close();

		dsFile.delete();
		tempFile.renameTo(dsFile);
	}

	/**
	 * 在域的web.xml中设置session的cookie-config.
	 * 
	 * @param config
	 * @param sessionDomain
	 * @param sessionName
	 * @param sessionPath
	 * @throws Exception
	 */
	public void updateCookieConfig(DomainConfig config, String sessionDomain, String sessionName, String sessionPath) throws Exception {
		// write config/web.xml
		File domainRoot = new File(fensalorHome, config.getRoot());
		// Edits web.xml as plain text, line by line, so tags are recognised only by their text
		// appearing in a line.
		File dsFile = new File(domainRoot, "config/web.xml");
		File tempFile = new File(domainRoot, "config/web.xml.bak");
		if (!tempFile.exists()) {
			tempFile.createNewFile();
		}
		BufferedReader bis = new BufferedReader(new FileReader(dsFile));
		BufferedWriter bos = new BufferedWriter(new FileWriter(tempFile));
		try {
			// hasSet marks that an existing cookie-config block was rewritten, so no second block
			// is inserted before </session-config>.
			boolean hasSet = false;
			// firstline stops the output from starting with a blank line: every later line gets a
			// newline before it, not after it.
			boolean firstline = true;
			String oneline = bis.readLine();
			while (oneline != null) {
				// The opening tag line is kept and the three new values are written right after
				// it. Old name, domain and path lines in the block are dropped, and any other
				// child lines are kept.
				if (oneline.indexOf("<cookie-config>") > -1) { // 已有cookie-config设置
					hasSet = true;
					bos.newLine();
					bos.write(oneline);
					bos.newLine();
					bos.write("        <name>" + sessionName + "</name>");
					bos.newLine();
					bos.write("        <domain>" + sessionDomain + "</domain>");
					bos.newLine();
					bos.write("        <path>" + sessionPath + "</path>");
					oneline = bis.readLine();
					// Leaves the closing tag in oneline, where the common write below outputs it.
					while (oneline != null && (oneline.indexOf("</cookie-config>") < 0)) { // 跳过name,domain,path老的设置
						if (oneline.indexOf("<name>") > -1 || oneline.indexOf("<path>") > -1 || oneline.indexOf("<domain>") > -1) {
							oneline = bis.readLine();
							continue;
						}
						bos.newLine();
						bos.write(oneline);
						oneline = bis.readLine();
					}
				}
				// When no cookie-config block has been seen, a new block is written just before
				// the closing session-config line, which is then copied as usual.
				if (!hasSet && (oneline.indexOf("</session-config>") > -1)) {
					bos.newLine();
					bos.write("    <cookie-config>");
					bos.newLine();
					bos.write("        <name>" + sessionName + "</name>");
					bos.newLine();
					bos.write("        <domain>" + sessionDomain + "</domain>");
					bos.newLine();
					bos.write("        <path>" + sessionPath + "</path>");
					bos.newLine();
					bos.write("    </cookie-config>");
				}
				if (!firstline)
					bos.newLine();
				bos.write(oneline);
				firstline = false;
				oneline = bis.readLine();
			}
			bos.flush();
		} finally {
			bis.close();
			bos.close();
		}
		dsFile.delete();
		tempFile.renameTo(dsFile);
	}

	/**
	 * Works on the domain's own server config rather than the staging copy; flag 2 makes
	 * replaceServer switch the session store.
	 */
	private void updateCacheSessionStore(DomainConfig config) throws Exception {
		File fensalorFile = new File(fensalorHome + "/" + config.getRoot(), "config/fensalor.conf");
		replaceServer(config.getServer(), 2, fensalorFile);
	}

	/**
	 * 将环境变量相关内容赋值到setenv脚本中.
	 * 
	 * @throws IOException
	 */
	private void replaceEnv(String[] env, String[] values) throws IOException {
		// Names and values are matched by index, so values must be at least as long as env.
		// Example: name FENSALOR_HOME with value /opt/h turns "set FENSALOR_HOME=x" into "set
		// FENSALOR_HOME=/opt/h".
		File srcFile = fensalorEnvFile;
		File destFile = new File(fensalorEnvFile.getAbsoluteFile() + ".bak");
		String data = null;
		BufferedInputStream src = new BufferedInputStream(new FileInputStream(srcFile));
		BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(destFile));
		DataInputStream dis = new DataInputStream(src);

		while ((data = dis.readLine()) != null) {
			for (int i = 0; i < env.length; i++) {
				if (data.startsWith("set " + env[i] + "=")) {
					data = "set " + env[i] + "=" + values[i];
				} else if (data.startsWith(env[i] + "=")) {
					data = env[i] + "=" + values[i];
				}
			}

			// Every line is encoded with the platform default charset and ends with
			// DomainUtil.LINE_SEP, whatever separator the source used.
			dest.write(data.getBytes());
			dest.write(DomainUtil.LINE_SEP.getBytes());
		}

		dest.close();
		src.close();
		dis.close();

		srcFile.delete();
		destFile.renameTo(srcFile);
	}

	/**
	 * Flag 1 on the staging server config: createDomain uses it to apply the domain's port and SSL
	 * settings.
	 */
	private void replaceServer(ServerConfig server) throws Exception {
		replaceServer(server, 1, fensalorFile);
	}

	/**
	 * replaceflag picks the edit: 1 updates the Muxer service, 2 swaps the session store. Any
	 * other value changes nothing, yet the file is still rewritten from the parsed services.
	 */
	private void replaceServer(ServerConfig server, int replaceflag, File fensalorFile) throws Exception {
		ServiceConfigParser parser = new ServiceConfigParser();
		List<ServiceConfig> parsedList = parser.parse(fensalorFile.toURL());

		for (ServiceConfig service : parsedList) {
			// 1: 更新Muxer的端口和SSL设置
			if (replaceflag == 1 && service.getClassName().equals("com.fensalor.net.Muxer")) {
				Map<String, String> attributes = service.getAttributes();
				attributes.put("Port", String.valueOf(server.getPort()));
				attributes.put("SSLEnabled", String.valueOf(server.isEnabledSSL()));
				// SecurePort is set only when SSL is on; with SSL off, an existing SecurePort
				// attribute stays as parsed.
				if (server.isEnabledSSL() == true) {
					attributes.put("SecurePort", String.valueOf(server.getSSLPort()));
				}
			}

			// 2: 在文件存储和缓存存储之间切换session存储服务
			if (replaceflag == 2 && service.getClassName().endsWith("SessionStoreService")) {
				// Four cases. A cache store with no cache server becomes a file store whose only
				// attribute is Directory, and a cache store with a server only gets its
				// ServerAddress updated. A non-cache store with no server is left alone, and one
				// with a server becomes a cache store whose only attribute is ServerAddress.
				if (service.getClassName().equals("com.fensalor.web.session.CacheSessionStoreService")) {
					if (server.getCacheSessionServer() == null) {
						service.setClassName("com.fensalor.web.session.FileSessionStoreService");
						Map<String, String> attributes = service.getAttributes();
						attributes.clear();
						attributes.put("Directory", "store/http_sessions");
						continue;
					}
					Map<String, String> attributes = service.getAttributes();
					attributes.put("ServerAddress", server.getCacheSessionServer());
				} else {
					if (server.getCacheSessionServer() == null)
						continue;
					service.setClassName("com.fensalor.web.session.CacheSessionStoreService");
					Map<String, String> attributes = service.getAttributes();
					attributes.clear();
					attributes.put("ServerAddress", server.getCacheSessionServer());
				}
			}
		}

		// The new config is written to a temp file in the same directory and renamed over the
		// original afterwards. A failure while writing leaves fensalor.conf untouched; a failure
		// between delete and rename leaves only the temp file.
		File tempFile = File.createTempFile("config", null, fensalorFile.getParentFile());
		XmlWriter out = new XmlWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"), 4);
		out.writeXmlDeclaration("UTF-8");
		out.writeln("<CONFIG>");
		out.writeln();

		// Each parsed service is written back as a SERVICE element: its non-null CLASS, CLASSPATH,
		// NAME and DESCRIPTION attributes first, then nested ARG and ATTRIBUTE elements.
		for (ServiceConfig config : parsedList) {
			out.writeln("<SERVICE");
			if (config.getClassName() != null) {
				out.writeAttribute("   CLASS", config.getClassName());
				out.writeln();
			}
			if (config.getClassPath() != null) {
				out.writeAttribute("   CLASSPATH", config.getClassPath());
				out.writeln();
			}
			if (config.getName() != null) {
				out.writeAttribute("   NAME", config.getName());
				out.writeln();
			}
			if (config.getDescription() != null) {
				out.writeAttribute("   DESCRIPTION", config.getDescription());
				out.writeln();
			}
			out.writeln("    >");
			out.indentPlus();

			List<String> types = config.getArgumentTypes();
			List<Object> values = config.getArgumentValues();
			if (types != null) {
				for (int i = 0; i < types.size(); i++) {
					String type = types.get(i);
					// Types and values are read at the same index, so the value list must be at
					// least as long as the type list.
					Object value = values.get(i);
					out.write("<ARG");
					out.writeAttribute("TYPE", type);
					out.writeAttribute("VALUE", String.valueOf(value));
					out.writeln("/>");
				}
			}
			Map<String, String> attrs = config.getAttributes();
			if (attrs != null) {
				// Relies on keySet and values iterating the same unchanged map in the same order,
				// which pairs names[i] with values1[i].
				Object[] values1 = attrs.values().toArray();
				Object[] names = attrs.keySet().toArray();

				for (int i = 0; i < attrs.size(); i++) {
					out.write("<ATTRIBUTE");
					out.writeAttribute("NAME", (String) names[i]);
					out.writeAttribute("VALUE", (String) values1[i]);
					out.writeln("/>");
				}
			}
			out.indentMinus();
			out.writeln("</SERVICE>");
			out.writeln();
		}
		out.writeln("</CONFIG>");
		out.close();
		out = null;

		fensalorFile.delete();
		tempFile.renameTo(fensalorFile);
	}

	/**
	 * 加载域信息.
	 * 
	 * @throws Exception.
	 */
	public void loadDomain() throws Exception {
		DomainConfig resource = null;
		String name = null;
		String value = null;

		// Expects CONFIG, then DOMAINS, then DOMAIN elements, each with a NAME attribute and
		// ATTRIBUTE children; entries are added to the current set, which is not cleared first.
		URL url = domainsFile.toURL();
		XmlReader in = XmlReader.open(new InputSource(url.toString()));
		in.takeStart("CONFIG");
		in.takeStart("DOMAINS");
		while (in.atStart("DOMAIN")) {
			in.takeStart("DOMAIN");
			resource = new DomainConfig();
			resource.setName(in.takeAttribute("NAME"));

			while (in.atStart("ATTRIBUTE")) {
				in.takeStart();
				name = in.takeAttribute("NAME");
				value = in.takeAttribute("VALUE");
				// Only an attribute named PATH is used, as the domain root; other names are read
				// and ignored, and with several PATH entries the last one wins.
				if (name.equals("PATH"))
					resource.setRoot(value);
				in.takeEnd();
			}

			// Domains whose directory no longer exists under fensalorHome are dropped silently and
			// will be missing from the next saveDomain.
			File tmp = new File(fensalorHome, resource.getRoot());
			if (tmp.exists()) {
				domains.add(resource);
			}

			resource = null;
			in.takeEnd("DOMAIN");
		}
		in.takeEnd("DOMAINS");
		in.takeEnd("CONFIG");
		in.close();
	}

	/**
	 * 保存域信息.
	 * 
	 * @throws Exception.
	 */
	public void saveDomain() throws Exception {
		String path = null;
		// Overwrites domainsFile directly from the in-memory set, so the set's iteration order
		// decides the order of DOMAIN entries.
		Writer out = new OutputStreamWriter(new FileOutputStream(domainsFile), "UTF-8");
		XmlWriter writer = new XmlWriter(out);
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writer.writeln();
		writer.writeStartTag("CONFIG");
		writer.writeStartTag("DOMAINS");
		for (DomainConfig domain : domains) {
			writer.writeStartTag("DOMAIN");
			writer.writeAttribute("NAME", domain.getName());
			writer.writeStartTag("ATTRIBUTE");
			writer.writeAttribute("NAME", "PATH");

			// A root containing fensalorHome is stored relative, with forward slashes and no leading
			// slash. Example: home "/opt/a" and root "/opt/a/domains/x" give "domains/x". Other
			// roots are stored as given.
			if (domain.getRoot().indexOf(fensalorHome) != -1) {
				path = domain.getRoot().substring(fensalorHome.length());
				path = path.replace('\\', '/');
				if (path.startsWith("/"))
					path = path.substring(1);
				writer.writeAttribute("VALUE", path);
			} else {
				writer.writeAttribute("VALUE", domain.getRoot());
			}
			writer.writeEndTag("ATTRIBUTE");
			writer.writeEndTag("DOMAIN");
		}
		writer.writeEndTag("DOMAINS");
		writer.writeEndTag("CONFIG");
		writer.flush();
		writer.close();
		out.close();
	}

	/**
	 * 从模板加载域配置和资源信息.
	 * 
	 * @param config DomainConfig.
	 * @throws Exception.
	 */
	public void loadResourceFromTemplate(DomainConfig config) throws Exception {
		// The config keeps defaultTemplate's absolute path afterwards, so later calls to
		// getTemplate see it.
		if (config.getTemplate() == null) {
			config.setTemplate(defaultTemplate.getAbsolutePath());
		}

		// The staging directory is emptied before unpacking, so files from an earlier build cannot
		// mix into this one.
		FileUtil.removeDir(tempfilesRoot);
		File templateFile = new File(config.getTemplate());
		FileUtil.unpackJarFile(templateFile, tempfilesRoot);

		// The jar's META-INF directory is removed so that createDomain does not copy it into the
		// domain.
		File tmpfile = new File(tempfilesRoot.getAbsolutePath(), "META-INF");
		if (tmpfile.exists()) {
			FileUtil.removeDir(tmpfile);
		}
		// Stays set after loading, so saveJ2EEApplications in createDomain or buildTemplate uses
		// the same staging root.
		Config.setServerRoot(tempfilesRoot.getAbsolutePath());

		config.setDatasources(loadDataSources());
		config.setApplications(loadJ2EEApplications());
	}

	/**
	 * 从现有域加载域配置和资源信息.
	 * 
	 * @param config DomainConfig.
	 * @throws Exception.
	 */
	public void loadResourceFromDomain(DomainConfig config) throws Exception {
		FileUtil.removeDir(tempfilesRoot);
		// A relative root is resolved under fensalorHome; an absolute one is copied from where it
		// is.
		File src = new File(config.getRoot());
		if (!src.isAbsolute())
			src = new File(fensalorHome, config.getRoot());
		FileUtil.copyDir(src, tempfilesRoot);

		Config.setServerRoot(tempfilesRoot.getAbsolutePath());

		config.setDatasources(loadDataSources());
		config.setApplications(loadJ2EEApplications());
	}

	/**
	 * 创建域.
	 * 
	 * @param config DomainConfig.
	 * @throws Exception.
	 */
	public void createDomain(DomainConfig config) throws Exception {
		// Unlike updateDomain, the root is used as given, so a relative root resolves against the
		// working directory rather than fensalorHome.
		File dest = new File(config.getRoot());
		if (!dest.exists()) {
			dest.mkdirs();
		}

		// Every edit below targets the staging copy, which reaches dest only in the copy step, so
		// the order of these calls must stay as is.
		String[] env = new String[] { "FENSALOR_HOME", "DOMAIN_HOME", "DOMAIN_NAME" };
		String[] values = new String[] { fensalorHome, dest.getAbsolutePath(), config.getName() };
		replaceEnv(env, values);
		replaceServer(config.getServer());

		saveDataSources(config);
		saveJ2EEApplications(config);

		// After the copy, the bin scripts are marked executable and the staging directory is
		// deleted.
		FileUtil.copyDir(tempfilesRoot, dest);

		File destBin = new File(dest, "bin");
		DomainUtil.changePermission("+x", destBin.getAbsolutePath());

		// Only the in-memory set changes; saveDomain must be called to record the domain in
		// domainsFile.
		domains.add(config);
		FileUtil.removeDir(tempfilesRoot);
	}

	/**
	 * 更新域.
	 * 
	 * @param config DomainConfig.
	 * @param flag 1: 数据源, 2: 应用, 3: session存储.
	 * @throws Exception.
	 */
	public void updateDomain(DomainConfig config, int flag) throws Exception {
		// Flag 1 rewrites datasources.xml, 2 saves applications after pointing the server root at
		// this domain, and 3 switches the session store; any other value only makes sure the
		// directory exists.
		File dest = new File(fensalorHome, config.getRoot());
		if (!dest.exists()) {
			dest.mkdirs();
		}

		if (flag == 1) {
			updateDataSources(config);
		} else if (flag == 2) {
			Config.setServerRoot(dest.getAbsolutePath());
			saveJ2EEApplications(config);
		} else if (flag == 3) {
			updateCacheSessionStore(config);
		}
	}

	/**
	 * 删除域.
	 * 
	 * @param name String.
	 * @throws Exception.
	 */
	public void removeDomain(String name, boolean keepContent) throws Exception {
		DomainConfig config = null;
		if (name == null || name.trim().length() == 0) {
			return;
		}

		// The scan does not stop at a match, so when several domains share a name the last one
		// iterated is the one removed.
		for (DomainConfig conf : domains) {
			if (conf.getName().equals(name)) {
				config = conf;
			}
		}

		if (config == null) {
			throw new Exception("The domain can't be found.");
		}

		// keepContent keeps the directory on disk and only drops the domain from the set; either
		// way saveDomain is needed to update domainsFile.
		if (!keepContent) {
			File tmp = new File(fensalorHome, config.getRoot());
			FileUtil.removeDir(tmp);
		}
		domains.remove(config);
	}

	/**
	 * 创建新模板.
	 * 
	 * @throws Exception.
	 */
	public void buildTemplate(DomainConfig config) throws Exception {
		// Like createDomain, but the staging tree is packed into a jar named after the root
		// instead of copied, e.g. root "/t/mytpl" gives "/t/mytpl.jar". The env script and server
		// config are left as staged.
		saveDataSources(config);
		saveJ2EEApplications(config);

		File templateFile = new File(config.getRoot() + ".jar");
		FileUtil.makeJarFile(templateFile, tempfilesRoot);
		FileUtil.removeDir(tempfilesRoot);
	}

	/**
	 * 清除临时目录.
	 * 
	 */
	public void cleanup() {
		// Removes only the staging directory; domain directories and the in-memory set are left
		// unchanged.
		FileUtil.removeDir(tempfilesRoot);
	}

	/**
	 * 获取所有域.
	 * 
	 */
	public Set<DomainConfig> getDomains() {
		// Returns the live set, so changes made through it alter what saveDomain writes.
		return domains;
	}

	public File getTemplateRoot() {
		return templateRoot;
	}

	public File getApplicationsRoot() {
		return applicationsRoot;
	}

	public File getDefaultTemplate() {
		return defaultTemplate;
	}

	public File getDomainsRoot() {
		return domainsRoot;
	}

	public File getDefaultLiteTemplate() {
		return defaultLiteTemplate;
	}

	public File getDefaultFullTemplate() {
		return defaultFullTemplate;
	}

	/**
	 * Prints a regex replacement on a sample line: "rrere<name>JSESSIONID</name>rerer" becomes
	 * "rreresampleuserrerer", with the whole element replaced by the name.
	 */
	public static void main(String[] args) {
		String name = "sampleuser";
		String str = "rrere<name>JSESSIONID</name>rerer";
		System.out.println(str.replaceAll("<name>(.*)</name>", name));
	}

}
