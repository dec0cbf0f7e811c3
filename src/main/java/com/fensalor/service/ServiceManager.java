/*
 * Loads services described in XML configuration documents, registers each one as an MBean, and
 * keeps those documents in step with the live services. A document is parsed into entries, and
 * each entry's CLASSPATH is added to this class loader. The class is then instantiated and
 * registered through the MBean server, its configured attributes are applied, and a listener for
 * attribute changes is attached. A change to a writable attribute sets a flag, and a task that
 * runs every minute checks that flag and rewrites every document through temporary files.
 * preRegister must run before any method that reaches the MBean server, and classes loaded by name
 * are cached.
 */
package com.fensalor.service;

import com.fensalor.server.Config;
import com.fensalor.util.ClassLoaderCache;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringManager;
import com.fensalor.util.UnknownAttributeException;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.writer.XmlWriter;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.ServiceNotFoundException;

/**
 * Both a URL class loader and an MBean. Its own loadClass resolves the type names of arguments and
 * attributes, so the CLASSPATH entries of loaded documents widen what those names can reach.
 */
public class ServiceManager extends URLClassLoader implements ServiceManagerMBean,
		NotificationListener, MBeanRegistration, ClassLoaderCache {
	/**
	 * Stays null until preRegister stores the server that registers this manager.
	 */
	private MBeanServer server = null;

	/**
	 * One entry per known service, kept in load or registration order, which saveConfig follows
	 * when it writes. Adds and removes happen under this object's lock.
	 */
	private List<ServiceConfig> configList = Utils.newList();

	/**
	 * Maps each registered name to the service object that this manager instantiated or was
	 * handed.
	 */
	private Map<ObjectName, Object> services = Utils.newMap();

	/**
	 * The first document that parsed successfully. Services made through createService are tied to
	 * it so that saveConfig writes them there. While it is null, such services are never written.
	 */
	private URL defaultURL = null;

	/**
	 * Maps primitive names and wrapper class names alike to the primitive class, so
	 * "java.lang.Integer" and "int" both resolve to int.class before the property editor lookup.
	 */
	private static Map<String, Class<?>> primitives;

	/**
	 * 创建ServiceManager类加载器，父加载器为系统类加载器。
	 */
	public ServiceManager() {
		super(new URL[0]);
	}

	public ServiceManager(URL[] urls) {
		super(urls);
	}

	public ServiceManager(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	public ServiceManager(URL[] urls, ClassLoader parent,
			URLStreamHandlerFactory factory) {
		super(urls, parent, factory);
	}

	/**
	 * Compares against the current search path so that a URL named by several documents is added
	 * only once.
	 */
	@Override
	public void addURL(URL url) {
		if (Arrays.asList(getURLs()).contains(url) == false) {
			super.addURL(url);
		}
	}

	/**
	 * A malformed string is reported as ServiceNotFoundException, and the original parsing error
	 * is not attached.
	 */
	public void addURL(String url) throws ServiceNotFoundException {
		try {
			addURL(new URL(url));
		} catch (MalformedURLException e) {
			throw new ServiceNotFoundException(
					sm.get("svcmgr.malformed.url"));
		}
	}

	@Override
	public URL[] getURLs() {
		return super.getURLs();
	}

	public MBeanServer getMBeanServer() {
		return server;
	}

	/**
	 * Separators are normalised first. An absolute URI is used as it stands, and anything else is
	 * treated as a file path. For example, on Windows "conf\svc.xml" becomes "conf/svc.xml" and
	 * then a file URL relative to the working directory.
	 */
	public List<Object> loadServicesFromURL(String urlString)
			throws ServiceNotFoundException {
		if (urlString == null)
			throw new ServiceNotFoundException(
					sm.get("svcmgr.null.url"));

		URL url;

		try {
			urlString = urlString.replace(File.separatorChar, '/');
			if (FileUtil.isAbsoluteURI(urlString)) {
				url = new URL(urlString);
			} else {
				url = new File(urlString).toURL();
			}
		} catch (MalformedURLException e) {
			throw new ServiceNotFoundException(
					sm.get("svcmgr.malformed.url"));
		}

		return loadServicesFromURL(url);
	}

	/**
	 * The returned list holds one element per entry that names a class, in document order: a
	 * ServiceInstance on success or the Throwable that stopped it. Entries without a class are
	 * skipped.
	 */
	public List<Object> loadServicesFromURL(URL url) throws ServiceNotFoundException {
		if (url == null)
			throw new ServiceNotFoundException(
					sm.get("svcmgr.null.url"));

		List<ServiceConfig> parsedList;

		try {
			ServiceConfigParser parser = new ServiceConfigParser();
			parsedList = parser.parse(url);
		} catch (ScanException e) {
			throw new ServiceNotFoundException(sm.get(
					"svcmgr.parse.err", url, e.getMessage()));
		} catch (IOException e) {
			throw new ServiceNotFoundException(sm.get(
					"svcmgr.parse.err", url, e.toString()));
		}

		if (defaultURL == null)
			defaultURL = url;

		List<Object> serviceList = Utils.newList();

		for (ServiceConfig config : parsedList) {
			URL baseURL = config.getDocumentURL();
			String classPath = config.getClassPath();

			// Each comma-separated path is resolved against the document's own URL. For example,
			// base file:/app/conf/svc.xml with "lib/a.jar" gives file:/app/conf/lib/a.jar. Paths
			// that fail to resolve are dropped silently.
			if (classPath != null) {
				StringTokenizer toks = new StringTokenizer(classPath, ",");
				while (toks.hasMoreTokens()) {
					String path = toks.nextToken().trim();
					try {
						addURL(new URL(baseURL, path));
					} catch (Exception ex) {
					}
				}
			}

			if (config.getClassName() != null) {
				// The entry is kept even when its service fails to load, so saveConfig writes it back.
				synchronized (this) {
					configList.add(config);
				}
				try {
					ServiceInstance inst = loadService(config);
					serviceList.add(inst);

					// The values the service reports right after loading are recorded as defaults,
					// so updateAttribute later skips attributes still holding them.
					MBeanAttributeInfo attrs[] = null;
					ObjectName on = config.getObjectName();
					try {
						MBeanInfo info = server.getMBeanInfo(on);
						attrs = info.getAttributes();
					} catch (Exception ex) {
					}

					if (attrs != null) {
						for (MBeanAttributeInfo attr : attrs) {
							try {
								String name = attr.getName();
								Object value = server.getAttribute(on, name);
								config.addDefaultAttribute(name, value);
							} catch (Exception ex) {
							}
						}
					}
				} catch (Throwable ex) {
					// A failure is reported in the list at this entry's place, and the remaining
					// entries still load.
					serviceList.add(ex);
				}
			}
		}

		return serviceList;
	}

	/**
	 * Follows configList order and leaves out entries whose service never loaded or has been
	 * removed.
	 */
	public List<ServiceInstance> getLoadedServices() {
		List<ServiceInstance> result = Utils.newList();
		for (ServiceConfig config : configList) {
			ObjectName name = config.getObjectName();
			Object service = services.get(name);
			if (service != null)
				result.add(new ServiceInstance(name, service));
		}
		return result;
	}

	/**
	 * Each createService variant instantiates through the MBean server, registers under the given
	 * name, and records the service against defaultURL. It then attaches the change listener to
	 * the name the server actually used.
	 */
	public ServiceInstance createService(String className, ObjectName oname)
			throws ReflectionException, InstanceAlreadyExistsException,
			MBeanRegistrationException, MBeanException,
			NotCompliantMBeanException {
		Object service = server.instantiate(className);
		ObjectInstance oi = server.registerMBean(service, oname);
		addService(service, oi.getObjectName(), oi.getClassName(), null, null, defaultURL);
		addAttributeChangeNotificationListener(oi.getObjectName());
		return new ServiceInstance(oi.getObjectName(), service);
	}

	public ServiceInstance createService(String className, ObjectName oname,
			ObjectName loaderName) throws ReflectionException,
			InstanceAlreadyExistsException, MBeanRegistrationException,
			MBeanException, NotCompliantMBeanException,
			InstanceNotFoundException {
		Object service = server.instantiate(className, loaderName);
		ObjectInstance oi = server.registerMBean(service, oname);
		addService(service, oi.getObjectName(), oi.getClassName(), null, null, defaultURL);
		addAttributeChangeNotificationListener(oi.getObjectName());
		return new ServiceInstance(oi.getObjectName(), service);
	}

	/**
	 * The constructor arguments are kept with the new entry, so saveConfig writes them back as ARG
	 * elements.
	 */
	public ServiceInstance createService(String className, ObjectName oname,
			Object[] params, String[] signature) throws ReflectionException,
			InstanceAlreadyExistsException, MBeanRegistrationException,
			MBeanException, NotCompliantMBeanException {
		Object service = server.instantiate(className, params, signature);
		ObjectInstance oi = server.registerMBean(service, oname);
		addService(service, oi.getObjectName(), oi.getClassName(), params,
				signature, defaultURL);
		addAttributeChangeNotificationListener(oi.getObjectName());
		return new ServiceInstance(oi.getObjectName(), service);
	}

	public ServiceInstance createService(String className, ObjectName oname,
			ObjectName loaderName, Object[] params, String[] signature)
			throws ReflectionException, InstanceAlreadyExistsException,
			MBeanRegistrationException, MBeanException,
			NotCompliantMBeanException, InstanceNotFoundException {
		Object service = server.instantiate(className, loaderName, params,
				signature);
		ObjectInstance oi = server.registerMBean(service, oname);
		addService(service, oi.getObjectName(), oi.getClassName(), params,
				signature, defaultURL);
		addAttributeChangeNotificationListener(oi.getObjectName());
		return new ServiceInstance(oi.getObjectName(), service);
	}

	public ServiceInstance registerService(Object service, ObjectName oname)
			throws InstanceAlreadyExistsException,
			MBeanRegistrationException, NotCompliantMBeanException {
		ObjectInstance oi = server.registerMBean(service, oname);
		// A service its owner made and registered at run time is bound to no document, so
		// saveConfig does not write it.
		addService(service, oi.getObjectName(), oi.getClassName(), null, null, null);
		addAttributeChangeNotificationListener(oi.getObjectName());
		return new ServiceInstance(oi.getObjectName(), service);
	}

	/**
	 * The MBean is unregistered first; if that throws, this manager's records of the service are
	 * left in place.
	 */
	public void unregisterService(ObjectName oname)
			throws InstanceNotFoundException, MBeanRegistrationException {
		server.unregisterMBean(oname);
		removeService(oname);
	}

	/**
	 * params and signature are paired by index, so signature must be at least as long as params.
	 * When either one is null, no arguments are recorded.
	 */
	private synchronized void addService(Object service, ObjectName oname,
			String className, Object[] params, String[] signature, URL documentURL) {
		ServiceConfig config = new ServiceConfig(documentURL);
		config.setName(oname.toString());
		config.setObjectName(oname);
		config.setClassName(className);

		if (params != null && signature != null) {
			for (int i = 0; i < params.length; i++)
				config.addArgument(signature[i], params[i]);
		}

		configList.add(config);
		services.put(oname, service);
	}

	/**
	 * Removes only the first entry carrying this name, then the service mapping.
	 */
	private synchronized void removeService(ObjectName oname) {
		for (Iterator<ServiceConfig> iter = configList.iterator(); iter
				.hasNext();) {
			ServiceConfig config = iter.next();
			if (oname.equals(config.getObjectName())) {
				iter.remove();
				break;
			}
		}

		services.remove(oname);
	}

	/**
	 * Looks only at this manager's own map; an MBean registered by someone else counts as not
	 * found.
	 */
	public ServiceInstance getServiceInstance(ObjectName oname)
			throws InstanceNotFoundException {
		Object service = services.get(oname);
		if (service == null)
			throw new InstanceNotFoundException(oname.toString());

		return new ServiceInstance(oname, service);
	}

	public ServiceInstance getServiceInstanceQuiet(ObjectName oname) {
		Object service = services.get(oname);
		if (service == null)
			return null;

		return new ServiceInstance(oname, service);
	}

	public Object getService(ObjectName oname) {
		ServiceInstance serviceInstance = getServiceInstanceQuiet(oname);

		return (serviceInstance != null) ? serviceInstance.getInstance() : null;
	}

	/**
	 * A name that is not a valid ObjectName gives null rather than an exception.
	 */
	public Object getService(String name) {
		try {
			ServiceInstance serviceInstance = getServiceInstanceQuiet(new ObjectName(name));
			return (serviceInstance != null) ? serviceInstance.getInstance()
					: null;
		} catch (MalformedObjectNameException e) {
			return null;
		}
	}

	/**
	 * The server may match MBeans that this manager never loaded, so only names present in the
	 * service map are returned.
	 */
	public Set<ServiceInstance> queryServices(ObjectName oname, QueryExp query) {
		Set<ObjectInstance> mbeans = server.queryMBeans(oname, query);
		Set<ServiceInstance> result = Utils.newSet();

		for (ObjectInstance oi : mbeans) {
			Object service = services.get(oi.getObjectName());
			if (service != null)
				result.add(new ServiceInstance(oi.getObjectName(), service));
		}

		return result;
	}

	public Set<ObjectName> queryNames(ObjectName oname, QueryExp query) {
		return server.queryNames(oname, query);
	}

	public boolean isRegistered(ObjectName oname) {
		return server.isRegistered(oname);
	}

	/**
	 * Counts every service in the map, whether it was loaded from a document, created or
	 * registered.
	 */
	public Integer getServiceCount() {
		return new Integer(services.size());
	}

	/**
	 * 每当mbean发生属性状态变化的时候，这个过滤器就会产生通知。
	 */
	private NotificationFilter attributeChangeFilter = new NotificationFilter() {
		public boolean isNotificationEnabled(Notification notif) {
			String type = notif.getType();
			if (type != null
					&& type.equals(AttributeChangeNotification.ATTRIBUTE_CHANGE))
				return true;

			return false;
		}
	};

	/**
	 * Runs right after registration, so a missing instance cannot be expected here and is turned
	 * into InternalError.
	 */
	private void addAttributeChangeNotificationListener(ObjectName mbean) {
		try {
			server.addNotificationListener(mbean, this, attributeChangeFilter,
					null);
		} catch (RuntimeOperationsException ex) {
			/* 忽略：该MBean无法注册通知监听器。 */
		} catch (InstanceNotFoundException ex) {
			throw new InternalError();
		}
	}

	/**
	 * 这个计时器负责在服务配置文件改变时更新该文件。
	 */
	private ScheduledFuture trigger = null;

	/** 标记配置文件是否发生了改变。 */
	private boolean configChanged = false;

	/** 更新配置文件的时间间隔。 */
	private final static long SAVE_CONFIG_PERIOD = 60000L;

	/**
	 * 当获得服务MBean的可写属性状态改变通知时，该方法将配置文件标记为改变状态。
	 */
	public void handleNotification(Notification notif, Object handback) {
		// Does nothing unless the updater is running. If the changed attribute is found and is
		// read-only, the flag stays clear. Any failure while looking it up, a wrong notification
		// type included, also leaves the flag untouched.
		if (trigger != null) {
			try {
				ObjectName serviceName = (ObjectName) notif.getSource();
				String attributeName = ((AttributeChangeNotification) notif)
						.getAttributeName();

				MBeanInfo info = server.getMBeanInfo(serviceName);
				MBeanAttributeInfo atts[] = info.getAttributes();

				for (MBeanAttributeInfo att : atts) {
					if (attributeName.equals(att.getName())) {
						if (att.isWritable() == false) {
							/* 如果MBean的属性为非读写属性，不标记配置文件为改变状态。 */
							return;
						} else {
							break;
						}
					}
				}

			} catch (Exception ex) {
				return;
			}

			configChanged = true;
		}
	}

	public boolean isConfigChanged() {
		return configChanged;
	}

	/**
	 * Cancelling the old task and clearing the flag first means a restart never leaves two tasks
	 * writing the documents.
	 */
	public synchronized void startConfigUpdater() {
		if (trigger != null)
			trigger.cancel(true);

		configChanged = false;

		class Trigger implements Runnable {
			/**
			 * Every Throwable is caught because, with scheduleWithFixedDelay, an exception that
			 * escapes would end all later runs.
			 */
			public void run() {
				if (isConfigChanged()) {
					try {
						saveConfig();
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		/* 每隔1分钟，检查配置文件是否已经改变。如果已经改变，更新该文件。 */
		trigger = Config.getTimer().scheduleWithFixedDelay(
				new Trigger(), SAVE_CONFIG_PERIOD, SAVE_CONFIG_PERIOD,
				TimeUnit.MILLISECONDS);
	}

	public synchronized void stopConfigUpdater() {
		if (trigger != null) {
			trigger.cancel(true);
			trigger = null;
		}
	}

	/**
	 * Writes one document into a temporary file, then swaps it for the real file on commit. For a
	 * URL that is not a file URL, open leaves the writer null.
	 */
	private static class ConfigFile {
		private URL url;
		private File tempFile;
		private File actualFile;
		private XmlWriter writer;

		ConfigFile(URL url) {
			this.url = url;
		}

		void open() throws IOException {
			if (url.getProtocol().equals("file") == false)
				return;
			actualFile = new File(url.getFile().replace('/',
					File.separatorChar));
			// The temporary file is created in the target's own directory, so the rename in commit
			// stays within that directory.
			tempFile = File.createTempFile("config", null, actualFile
					.getParentFile());
			try {
				writer = new XmlWriter(new OutputStreamWriter(
						new FileOutputStream(tempFile), "UTF-8"), 4);
				writer.writeXmlDeclaration("UTF-8");
				writer.writeln("<CONFIG>");
				writer.writeln();
			} catch (IOException ex) {
				rollback();
				throw ex;
			}
		}

		XmlWriter getWriter() {
			return writer;
		}

		/**
		 * Closes the root element, deletes the old document and renames the temporary file into
		 * its place. If the rename fails, the temporary file is removed afterwards.
		 */
		void commit() throws IOException {
			if (writer != null) {
				writer.writeln("</CONFIG>");
				writer.close();
				writer = null;
				actualFile.delete();
				tempFile.renameTo(actualFile);
			}
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
				tempFile = null;
			}
		}

		/**
		 * Closes and discards without touching the real document. Fields that are still null, as
		 * after a failed open, are skipped.
		 */
		void rollback() {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ex) {
				}
				writer = null;
			}
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
				tempFile = null;
			}
		}
	}

	/**
	 * Entries are grouped by document, and each document's file is opened on first use. Files are
	 * committed only after every entry has been written, and any failure rolls all of them back,
	 * so the existing documents stay as they were. The changed flag is cleared even when saving
	 * fails.
	 */
	public synchronized void saveConfig() throws IOException {
		Map<URL, ConfigFile> configFiles = Utils.newMap();

		try {
			for (ServiceConfig config : configList) {
				ObjectName on = config.getObjectName();
				URL documentURL = config.getDocumentURL();

				// Services with no document URL (registered at run time) are not written.
				if (documentURL == null) // pass off unknown config files
					continue;

				ConfigFile configFile = configFiles.get(documentURL);
				if (configFile == null) {
					configFile = new ConfigFile(documentURL);
					// The file is put in the map before open, so a failure inside open is still
					// covered by the rollback loop.
					configFiles.put(documentURL, configFile);
					configFile.open();
				}

				XmlWriter out = configFile.getWriter();
				if (out == null) // not a file URL
					continue;

				// Produces, for example, <SERVICE CLASS="a.B" NAME="d:type=x" >, with one
				// attribute per line, followed by the indented body.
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

				// Arguments are written with String.valueOf. After loadService has converted them,
				// this gives the text of each typed value.
				if (types != null) {
					for (int i = 0; i < types.size(); i++) {
						String type = types.get(i);
						Object value = values.get(i);
						out.write("<ARG");
						out.writeAttribute("TYPE", type);
						out.writeAttribute("VALUE", String.valueOf(value));
						out.writeln("/>");
					}
				}

				MBeanAttributeInfo[] attrs = null;

				try {
					MBeanInfo info = server.getMBeanInfo(on);
					attrs = info.getAttributes();
				} catch (Exception ex) {
				}

				if (attrs != null) {
					Object service = services.get(on);
					AttributeChangeAware attrCA = null;
					// Only services implementing AttributeChangeAware can veto writing an
					// attribute that is still at its default.
					if (service instanceof AttributeChangeAware) {
						attrCA = (AttributeChangeAware) service;
					}

					for (MBeanAttributeInfo attr : attrs) {
						try {
							updateAttribute(out, on, attr, config, attrCA);
						} catch (Exception ex) {
						}
					}
				}
				// Writes the config's stored attribute map, which updateAttribute has just
				// refreshed from the live MBean; a service that did not load keeps the file's.
				writeAttribute(config, out);
				out.indentMinus();
				out.writeln("</SERVICE>");
				out.writeln();
			}
			for (ConfigFile configFile : configFiles.values())
				configFile.commit();
		} catch (Throwable ex) {
			// Rethrows with the original type. Checked exceptions other than IOException cannot
			// come out of the body.
			for (ConfigFile configFile : configFiles.values())
				configFile.rollback();
			if (ex instanceof IOException)
				throw (IOException) ex;
			if (ex instanceof RuntimeException)
				throw (RuntimeException) ex;
			if (ex instanceof Error)
				throw (Error) ex;
			// can't happen
		} finally {
			configChanged = false;
		}
	}

	/**
	 * Supplies the localised messages for the exceptions thrown here.
	 */
	private static StringManager sm = StringManager.getManager();

	/*
	 * loads Service implementation according to ServiceConfig and registers
	 * MBean
	 */
	private ServiceInstance loadService(ServiceConfig config) throws Exception {
		// Each argument's text is converted with constructParameter and written back into the
		// entry's own value list, so that list holds typed objects from then on. An entry without
		// a name registers with a null ObjectName and leaves the naming to the server and the
		// MBean.
		String className = config.getClassName();
		String name = config.getName();
		ObjectName objName = ((name == null) ? null : new ObjectName(name));
		List<String> types = config.getArgumentTypes();
		List<Object> values = config.getArgumentValues();
		Object service;
		String[] signature = null;
		Object[] params = null;

		if (types != null && types.size() > 0) {
			for (int i = 0; i < types.size(); i++) {
				String type = types.get(i);
				String value = (String) values.get(i);
				Object param = constructParameter(type, value);
				values.set(i, param);
			}

			signature = new String[types.size()];
			params = new Object[values.size()];
			types.toArray(signature);
			values.toArray(params);
		}

		if (signature == null)
			service = server.instantiate(className);
		else
			service = server.instantiate(className, params, signature);

		// The name comes from the registration result, because it may differ from the one
		// requested or be chosen when none was given.
		objName = server.registerMBean(service, objName).getObjectName();

		// Attributes can only be set once the MBean is registered, and an exception here makes
		// this entry's load fail.
		if (config.getAttributes() != null)
			setAttributes(objName, config.getAttributes());

		config.setObjectName(objName);

		services.put(objName, service);
		addAttributeChangeNotificationListener(objName);
		return new ServiceInstance(objName, service);
	}

	/* sets attributes on mbean */
	private void setAttributes(ObjectName objectName, Map<String,String> attributes)
			throws Exception {
		// Only writable attributes that have a configured value are set; a configured value for a
		// read-only attribute is ignored. A conversion or set failure is wrapped with the
		// attribute and MBean names. Afterwards any configured key missing from the MBean, say
		// "Prot" when only "Port" exists, raises UnknownAttributeException.
		MBeanInfo info = server.getMBeanInfo(objectName);
		MBeanAttributeInfo attrs[] = info.getAttributes();
		Set<String> names = new HashSet<String>();

		for (MBeanAttributeInfo attr : attrs) {
			String name = attr.getName();
			names.add(name);

			String value = attributes.get(name);
			if (value != null && attr.isWritable()) {
				try {
					Object param = constructParameter(attr.getType(), value);
					server.setAttribute(objectName, new Attribute(attr
							.getName(), param));
				} catch (Exception ex) {
					ServiceNotFoundException snfex = new ServiceNotFoundException(
							sm.get("svcmgr.set.attr.err",
									attr.getName(), objectName, ex.toString()));
					snfex.initCause(ex);
					throw snfex;
				}
			}
		}

		/* 检查以确保配置文件中的所有属性都包含在实际的MBean中。 */
		for (String key : attributes.keySet()) {
			if (names.contains(key) == false)
				throw new UnknownAttributeException(objectName.toString(), key);
		}
	}

	private void updateAttribute(XmlWriter out, ObjectName objectName,
			MBeanAttributeInfo attr, ServiceConfig config,
			AttributeChangeAware attrCA) throws Exception {

		// Only writable attributes are kept. A null value removes the stored entry. An unstored
		// value equal to its recorded default is skipped. Otherwise the value is turned to text by
		// a property editor and stored, so types without an editor are never written.
		if (attr.isWritable() == false)
			return;

		String name = attr.getName();
		Object value = server.getAttribute(objectName, name);
		if (value == null) {
			config.removeAttribute(name);
			return;
		}

		boolean exist = config.attributeExist(name);
		// For example, with default 8080 and no stored entry, reading 8080 changes nothing, while
		// reading 9090 continues on.
		if (exist == false && value.equals(config.getDefaultAttribute(name)))
			return;

		String editorText;
		String typeName = attr.getType();
		Class<?> typeClass;

		if (primitives.containsKey(typeName))
			typeClass = primitives.get(typeName);
		else
			typeClass = loadClass(typeName);

		PropertyEditor editor = PropertyEditorManager.findEditor(typeClass);

		if (editor != null) {
			editor.setValue(value);
			editorText = editor.getAsText();
			if (exist == false) {
				Boolean b;
				// A FALSE answer from the service keeps a first-time attribute out; a null answer
				// or TRUE stores it.
				if (attrCA == null
						|| (b = attrCA.compareAndSetAttributeChanged(name,
								true, false)) == null || b.booleanValue()) {
					config.addAttribute(name, editorText);
				}
			} else if (editorText.equals(config.getAttributes().get(name)) == false) {
				config.addAttribute(name, editorText);
			}
		}
	}

	/**
	 * Writes the entry's stored name and value pairs as self-closing ATTRIBUTE elements, in the
	 * map's iteration order.
	 */
	private void writeAttribute(ServiceConfig config, XmlWriter out)
			throws IOException {
		for (Map.Entry<String,String> entry : config.getAttributes()
				.entrySet()) {
			out.write("<ATTRIBUTE");
			out.writeAttribute("NAME", entry.getKey());
			out.writeAttribute("VALUE", entry.getValue());
			out.writeln("/>");
		}
	}

	/**
	 * Resolves the type, finds a property editor for it and parses the text. For example, ("int",
	 * "8080") maps to int.class and gives the Integer 8080. A type without an editor raises
	 * IllegalArgumentException.
	 */
	private Object constructParameter(String typeName, String value)
			throws ClassNotFoundException, IllegalArgumentException {
		Class typeClass;

		if (primitives.containsKey(typeName))
			typeClass = primitives.get(typeName);
		else
			typeClass = loadClass(typeName);

		PropertyEditor editor = PropertyEditorManager.findEditor(typeClass);

		if (editor != null) {
			editor.setAsText(value);
			return editor.getValue();
		} else {
			throw new IllegalArgumentException(
					sm.get("svcmgr.convert.attr.err",
							typeName, value));
		}
	}

	public ObjectName preRegister(MBeanServer server, ObjectName oname)
			throws Exception {

		// With no requested name, the manager is registered as "<default
		// domain>:type=ServiceManager".
		if (oname == null)
			oname = new ObjectName(server.getDefaultDomain()
					+ ":type=ServiceManager");

		this.server = server;
		return oname;
	}

	public void postRegister(Boolean registrationDone) {
	}

	public void preDeregister() {
	}

	public void postDeregister() {
	}

	/**
	 * Holds every class loaded through this loader by name, including classes that came from
	 * parent loaders. A failed load is not stored.
	 */
	private Map<String,Class<?>> classCache = new ConcurrentHashMap<String,Class<?>>();

	static {
		primitives = Utils.newMap();
		primitives.put("boolean", boolean.class);
		primitives.put("byte", byte.class);
		primitives.put("short", short.class);
		primitives.put("long", long.class);
		primitives.put("int", int.class);
		primitives.put("float", float.class);
		primitives.put("double", double.class);

		primitives.put("java.lang.Boolean", boolean.class);
		primitives.put("java.lang.Byte", byte.class);
		primitives.put("java.lang.Short", short.class);
		primitives.put("java.lang.Long", long.class);
		primitives.put("java.lang.Integer", int.class);
		primitives.put("java.lang.Float", float.class);
		primitives.put("java.lang.Double", double.class);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// A cache hit skips delegation and skips resolve too. A miss loads through the normal
		// chain and stores the result.
		Class<?> c = classCache.get(name);
		if (c != null) {
			return c;
		}

		c = super.loadClass(name, resolve);
		classCache.put(name, c);
		return c;
	}

	@Override
	public Class<?> searchInLocalCache(String name) {
		// Only reads the cache and never triggers loading, so a class not yet loaded here gives
		// null.
		Class<?> c = classCache.get(name);
		if (c != null) {
			return c;
		}
		return c;
	}
}
