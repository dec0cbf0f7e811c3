/*
 * Management service that reports the class loaders of deployed user applications and finds which
 * of them has loaded a class. getApplicationClassLoaders gathers application, web-module JSP and
 * system loaders from the deployer and, through doMap, records in the shared identifyMap which
 * JSP-chain loaders belong to which web-module loader. fixClassDesc uses that map to report such
 * finds under the owning ServletClassLoader, so the single-loader findClass overloads merge
 * results only after some call has built the map. getClassLoaders and getSystemClassLoader
 * describe loaders and their URL ranges.
 */
package com.fensalor.util;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEDeployer;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.service.Service;
import com.fensalor.web.container.ReloadableClassLoader;
import com.fensalor.web.container.ServletClassLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ClassLoaderViewer extends Service implements ClassLoaderViewerMBean {

	public static final String SERVICE_NAME = "ClassLoaderViewer";

	public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);



	/**
	 * Maps the identity hash of each ReloadableClassLoader in a web module's JSP chain to that
	 * module's ServletClassLoader identity; doMap adds entries and none are removed.
	 */
	HashMap<Integer, Integer> identifyMap = new HashMap<Integer, Integer>();

	public ClassLoaderViewer() {
		super(SERVICE_NAME);
	}

	public static ClassLoaderViewer getInstance() {
		return (ClassLoaderViewer) com.fensalor.server.Config.getService(OBJECT_NAME);
	}

	protected ObjectName getObjectName(MBeanServer server, ObjectName name) throws Exception {
		return OBJECT_NAME;
	}

	protected void initService() throws Exception {
		// A priority set before init is kept; otherwise "L" is used.
		if (servicePriority == null) {
			servicePriority = "L";
		}

	}

	protected void startService() throws Exception {

	}

	protected void stopService() throws Exception {

	}

	private ClassDesc fixClassDesc(ClassDesc desc) {
		if (desc == null) {
			return null;
		}
		int identify = desc.getClassLoaderIdentifyHashCode();
		// E.g. a class found in a JSP loader with identity 11 whose web loader has identity 42 is
		// reported with 42 and ServletClassLoader, so finds in the JSP loader and its reloadable
		// parents collapse to one per module.
		if (identifyMap.get(identify) != null) {
			desc.setClassLoaderIdentifyHashCode(identifyMap.get(identify));
			desc.setClassLoader("com.fensalor.web.container.ServletClassLoader");
		}
		return desc;
	}

	public ClassDesc[] findClass(String className) {
		List<ClassDesc> descs = new ArrayList<ClassDesc>();
		Map<Integer, ClassLoader> loaders = getApplicationClassLoaders();
		Iterator<ClassLoader> iter = loaders.values().iterator();
		while (iter.hasNext()) {
			ClassLoader loader = iter.next();
			if (loader instanceof ServletClassLoader) {
				// A ServletClassLoader is searched from its JSP class loader instead.
				loader = ((ServletClassLoader) loader).getJspClassLoader();// 针对JSP类加载器
				// 的特别处理
			}
			ClassDesc desc = fixClassDesc(ClassLoaderUtil.findClass(className, loader));
			if (desc != null) {
				// Starting loaders can share parents, so one loader may find the class repeatedly;
				// only the first descriptor per loader identity is kept.
				addDistinctDesc(descs, desc);
			}
		}
		return descs.toArray(new ClassDesc[0]);
	}

	/** 添加不会产生重复的Desc，确保类加载占有同一个父类加载器的类全局的只会被找到一次 */
	private void addDistinctDesc(List<ClassDesc> descs, ClassDesc newClassDesc) {
		boolean exists = false;
		for (ClassDesc desc : descs) {
			if (desc.getClassLoader() != null
					&& desc.getClassLoaderIdentifyHashCode() == newClassDesc.getClassLoaderIdentifyHashCode()) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			descs.add(newClassDesc);
		}
	}

	/**
	 * @return key is System.identityHashCode(loader),and value is the loader
	 */
	private Map<Integer, ClassLoader> getApplicationClassLoaders() {
		Map<Integer, ClassLoader> rtnMap = new HashMap<Integer, ClassLoader>();
		J2EEDeployer deployer = (J2EEDeployer) com.fensalor.server.Config.getService(J2EEDeployer.OBJECT_NAME);
		if (deployer != null) {
			List<J2EEApplication> list = deployer.getUserApplications();
			for (J2EEApplication app : list) {
				DynamicClassLoader appLoader = app.getClassLoader();
				if (appLoader == null) {
					continue;
				}
				// Keys are System.identityHashCode values; the web entry below is keyed by the
				// ServletClassLoader's identity but holds its JSP loader.
				rtnMap.put(System.identityHashCode(appLoader), appLoader);
				J2EEModule[] moduleList = app.getModuleList();
				for (J2EEModule module : moduleList) {
					if (module instanceof WebModule) {
						WebModule webModule = (WebModule) module;
						ServletClassLoader webLoader = webModule.getClassLoader();
						// Refreshes identifyMap each time the loader map is rebuilt.
						doMap(webLoader);
						rtnMap.put(System.identityHashCode(webLoader), webLoader.getJspClassLoader());
					}
				}
			}
		}
		// The system loader is always included, even without a deployer.
		ClassLoader sysLoader = ClassLoader.getSystemClassLoader();
		rtnMap.put(System.identityHashCode(sysLoader), sysLoader);

		return rtnMap;
	}

	private void doMap(ServletClassLoader webLoader) {

		ReloadableClassLoader jspLoader = webLoader.getJspClassLoader();
		ClassLoader loader = jspLoader;
		while (loader instanceof ReloadableClassLoader) {
			identifyMap.put(System.identityHashCode(loader), System.identityHashCode(webLoader));
			loader = loader.getParent();
		}
	}

	public ClassDesc findClass(String className, ClassLoader baseCL) {
		return fixClassDesc(ClassLoaderUtil.findClass(className, baseCL));
	}

	public ClassDesc findClass(String className, Integer loaderIdentity) {
		// An identity absent from the freshly built map gives a null loader, and the lookup
		// returns null.
		return findClass(className, getApplicationClassLoaders().get(loaderIdentity));
	}

	public List<ClassLoaderInfo> getClassLoaders() {
		List<ClassLoaderInfo> rtnList = Utils.newList();
		// app classloader
		J2EEDeployer deployer = (J2EEDeployer) com.fensalor.server.Config.getService(J2EEDeployer.OBJECT_NAME);
		if (deployer != null) {
			List<J2EEApplication> list = deployer.getUserApplications();
			// 取出所有应用类加载器的loadRange,用loadRange来描述对应类加载器的加载范围.加载范围分成三类:app,库jar(web-inf/lib 目录下面),子模块
			for (J2EEApplication app : list) {
				DynamicClassLoader appLoader = app.getClassLoader();
				// As in getApplicationClassLoaders, applications without a class loader are
				// skipped here.
				if (appLoader == null) {
					continue;
				}
				AppClassLoaderInfo appLoaderInfo = genAppClassLoaderInfo(app, appLoader);// 生成app的类加载信息
				J2EEModule[] moduleList = app.getModuleList();
				// 遍历所有子模块,如果是web,meet it
				for (J2EEModule module : moduleList) {
					if (module instanceof WebModule) {
						meetWebModule((WebModule) module, appLoaderInfo, appLoader);
					}
				}
				// Only application loaders are listed; getSystemClassLoader reports the system
				// loader.
				rtnList.add(appLoaderInfo);
			}
		}

		return rtnList;
	}

	/**
	 * 将web模块的classloader 对应的classloaderInfo，加入到父classloaderInfo的childList中
	 * 
	 * @param webModule
	 * @param appLoaderInfo
	 * @param appLoader
	 */
	private void meetWebModule(WebModule webModule, AppClassLoaderInfo appLoaderInfo, DynamicClassLoader appLoader) {
		ServletClassLoader webLoader = webModule.getClassLoader();
		ReloadableClassLoader jspLoader = webLoader.getJspClassLoader();
		List<URL> loadRange = Utils.newList();
		ClassLoader loader = jspLoader;
		// Collects URLs from the JSP loader up through reloadable parents, stopping at the
		// application loader or the first non-reloadable one, so the range covers only the web
		// module's own loaders.
		while (loader != appLoader && (loader instanceof ReloadableClassLoader)) {

			List<URL> urls = Arrays.asList(((ReloadableClassLoader) loader).getURLs());
			loadRange.addAll(urls);
			loader = loader.getParent();
		}
		WebClassLoaderInfo loaderInfo = genWebClassLoaderInfo(webModule, webLoader, loadRange);
		appLoaderInfo.addWebModuleChild(loaderInfo);
	}

	private WebClassLoaderInfo genWebClassLoaderInfo(J2EEModule module, ServletClassLoader webLoader,
			List<URL> loadRange) {
		WebClassLoaderInfo dynamicInfo = new WebClassLoaderInfo();
		dynamicInfo.setAppName(module.getApplication().getName());
		dynamicInfo.setClassName(webLoader.getClass().getName());
		dynamicInfo.setContextRoot(webLoader.getContextRoot());
		dynamicInfo.setLoadRange(loadRange.toArray(new URL[loadRange.size()]));
		dynamicInfo.setSysIdentify(System.identityHashCode(webLoader));
		return dynamicInfo;
	}

	private AppClassLoaderInfo genAppClassLoaderInfo(J2EEApplication app, DynamicClassLoader appLoader) {
		AppClassLoaderInfo appInfo = new AppClassLoaderInfo();
		appInfo.setAppName(app.getName());
		appInfo.setClassName(appLoader.getClass().getName());
		appInfo.setLoadRange(appLoader.getURLs());
		appInfo.setSysIdentify(System.identityHashCode(appLoader));
		return appInfo;
	}

	public ClassLoaderInfo getSystemClassLoader() {

		ClassLoader loader = ClassLoader.getSystemClassLoader();
		ClassLoaderInfo loaderInfo = new ClassLoaderInfo();
		loaderInfo.setClassName(loader.getClass().getName());
		String classPath = System.getProperty("java.class.path");
		String separator = System.getProperty("path.separator");
		StringTokenizer tok = new StringTokenizer(classPath, separator);
		List<URL> urls = Utils.newList();
		while (tok.hasMoreTokens()) {
			String url = tok.nextToken();
			// wildcard class path entries are skipped
			if (url.indexOf('*') >= 0) {
				continue;
			}
			try {
				urls.add(new java.net.URL("file:"+url));
			} catch (MalformedURLException e) {
				// Malformed entries are skipped after a debug log.
				log.debug(e.getMessage(), e);
			}
		}
		loaderInfo.setLoadRange(urls.toArray(new URL[urls.size()]));
		loaderInfo.setSysIdentify(System.identityHashCode(loader));
		return loaderInfo;
	}

}
