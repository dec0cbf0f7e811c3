/*
 * Models a Java EE application client archive by loading it into a class loader and finding the
 * main class from the manifest. It builds an environment of named references, plus post-construct
 * and pre-destroy callbacks, from the descriptor, from annotations on the main class, or both.
 * load sets the class loader before the inherited loading, so every later class lookup depends on
 * it. readXml parses the standard descriptor and, for version 5 and up without metadata-complete,
 * scans annotations first. readConfig then maps declared message destinations to JNDI names, and
 * writeConfig writes that same layout back.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class AppClientModule extends J2EEModule implements AppClientModuleMBean {

    /**
     * Zero means no descriptor version has been read; discoverModule treats that as the signal to
     * default to version 5.0.
     */
    private int majorVersion;
    private int minorVersion;
    private boolean metadataComplete;

    // The class loader for this application client module.
    private DynamicClassLoader loader;

    // Fully-qualified name of the Main-Class
    private String mainClassName;

    // The application client Main-Class
    private Class mainClass;

    // A CallbackTarget object containing the life-cycle callback methods.
    private CallbackTarget mainClassCallbackTarget;

    // The application-specific callback handler.
    private String callbackHandler;

    // The set of environment entries required by this application client.
    private EnvContext env = new EnvContext();

    //
    // Constructs an uninitialized AppClientModule object.
    //
    public AppClientModule() {
    }

    //
    // Constructs an AppClientModule object of embeding mode.
    //
    public AppClientModule(DynamicClassLoader loader, String classname) {
	// Embedding mode takes the loader directly instead of going through load, so getMainClass can
	// resolve the class name without an archive file.
	this.loader = loader;
	mainClassName = classname;
	callbackHandler = null;
    }

    AppClientModule(J2EEApplication app, String uri, String altdd) {
	super(app, uri, altdd);
    }

    //
    // Creates an AppClientModule object.
    //
    static public AppClientModule open(java.io.File file)
	throws IOException, ScanException, InvalidModuleException
    {
	AppClientModule module = new AppClientModule();
	// load creates the class loader, so getMainClass and callback registration only work after
	// this call.
	module.load(file, null);
	return module;
    }

    public String getJ2eeType() {
	return "AppClientModule";
    }

    public ModuleType getModuleType() {
	return ModuleType.CAR;
    }

    public int getMajorVersion() {
	return majorVersion;
    }

    public int getMinorVersion() {
	return minorVersion;
    }

    public boolean metadataComplete() {
	return metadataComplete;
    }

    public ClassLoader getClassLoader() {
	return loader;
    }

    public String getMainClassName() {
	return mainClassName;
    }

    //
    // Returns the main class of the application client. May return null.
    //
    public Class getMainClass() {
	// Loads lazily and caches the result. A class that cannot be found is not cached, so null is
	// returned and each later call tries the loader again. Needs loader to be set, by load or by
	// the embedding constructor.
	if (mainClass == null) {
	    if (mainClassName == null)
		return null;
	    try {
		mainClass = loader.loadClass(mainClassName);
	    } catch (ClassNotFoundException ex) {
		// ignored
	    }
	}
	return mainClass;
    }

    public List<Callback> getMainClassCallbacks() {
	if (mainClassCallbackTarget == null)
	    return Utils.emptyList();
	else
	    return mainClassCallbackTarget.getCallbacks();
    }

    //
    // Adds a specified callback method to this AppClientModule.
    // @throws IllegalArgumentException if the specified "className"
    // is not one of the classes in this AppClientModule, or the
    // specified "methodName" in "className" is nonexistant.
    //
    private void addCallbackMethod(String className, String methodName, int type) {
	// Type 0 is post-construct and type 1 is pre-destroy, as readXml passes them. A null class
	// name means the main class; if that is also missing, the entry is dropped silently.
	Class mainClass = getMainClass();
	Class declClass;
	if (className != null) {
	    try {
		declClass = loader.loadClass(className);
	    } catch (ClassNotFoundException ex) {
		throw new IllegalArgumentException("Class not found: "+className);
	    }
	} else if (mainClass != null) {
	    declClass = mainClass;
	} else {
	    return;
	}

	Method method;
	try {
	    // getDeclaredMethod with no parameter types finds only a no-argument method declared on
	    // that exact class, not an inherited method or an overload that takes parameters.
	    method = declClass.getDeclaredMethod(methodName);
	} catch (NoSuchMethodException ex) {
	    throw new IllegalArgumentException("Method not found: "+methodName);
	}

	if (mainClassCallbackTarget == null) {
	    // The target is keyed to the main class even when the method came from another class named
	    // in the descriptor.
	    mainClassCallbackTarget = new CallbackTarget(mainClass, true);
	}
	mainClassCallbackTarget.addCallback(type, method);
    }

    public String getCallbackHandler() {
	return callbackHandler;
    }

    public EnvContext getEnvContext() {
	return env;
    }

    protected void load(java.io.File file, URL ddurl)
        throws IOException, ScanException, InvalidModuleException
    {
	// The owning application's loader is shared when there is one; otherwise the module gets its
	// own. The archive is added before super.load runs.
	loader = app != null ? app.getClassLoader() : new DynamicClassLoader();
	loader.addFile(file);
	super.load(file, ddurl);
    }

    public void discoverModule() throws IOException {
	// A zero major version means readXml never ran, so the module is treated as a 5.0 client whose
	// annotations count.
	if (majorVersion == 0) {
	    // 无描述文件时，默认使用AppClient 5.0
	    majorVersion = 5;
	    minorVersion = 0;
	    metadataComplete = false;
	}
	// The mainClassName must be defined in the jar file.
	if (mainClassName == null)
	    mainClassName = readMainClassName();
	Class mainClass = getMainClass();
	if (mainClass != null) {
	    EnvAnnotationProcessor.discoverDependencies(mainClass, env, true, this);
	    if (mainClassCallbackTarget == null) {
		// 构造回调函数表。
		mainClassCallbackTarget = new CallbackTarget(mainClass, true);
	    }
	    EnvAnnotationProcessor.discoverCallbacks(mainClass, mainClassCallbackTarget);
	}
    }

    //
    // Read a deployment description file for this application client module.
    //
    public void readXml(XmlReader in) throws IOException, ScanException {
	// The manifest is read first so the main class is known before discoverModule scans it below.
	mainClassName = readMainClassName();
	in.takeStart("application-client");

	readVersionInfo(in);
	// Example: version "2.5" gives major 2, so no platform check runs and metadataComplete is
	// forced true. Version "6" gives major 6, so the metadata-complete attribute is read.
	if (majorVersion >= 5) {
	    if (!Utils.isAnnotationSupported) {
		throw new ScanException("Java EE 5 is not supported under current platform.", in.getLocator());
	    }
	    String full = in.peekAttribute("metadata-complete");
	    metadataComplete = full!=null && full.equals("true");
	    // The annotation scan runs before any descriptor entry is read. Annotation-derived
	    // references therefore enter env first, and descriptor entries are added after them.
	    if (!metadataComplete)
		discoverModule();
	} else {
	    metadataComplete = true;
	}

	moduleName = in.peekLeaf("module-name");

	Descriptor desc = Descriptor.readDescriptionGroup(in);
	description = desc.getDescription();
	displayName = desc.getDisplayName();

	// Children are handled in any order. An unrecognised element is skipped whole with skipBranch,
	// so unknown tags do not stop parsing.
	while (!in.atEnd()) {
	    String tag = in.peekStart();
	    if (tag.equals("env-entry")) {
		EnvEntry ref = new EnvEntry();
		ref.readXml(in); // throws Exception
		env.addNamedObject(ref);
	    } else
	    if (tag.equals("ejb-ref")) {
		EjbRef ref = new EjbRef();
		ref.readXml(in); // throws Exception
		env.addNamedObject(ref);
	    } else
	    if (tag.equals("service-ref")) {
		ServiceRef ref = new ServiceRef();
		ref.readXml(in); // throws Exception
		env.addNamedObject(ref);
	    } else
	    if (tag.equals("resource-ref")) {
		ResourceRef ref = new ResourceRef();
		ref.readXml(in); // throws Exception
		env.addNamedObject(ref);
	    } else
	    if (tag.equals("resource-env-ref")) {
		ResourceEnvRef ref = new ResourceEnvRef();
		ref.readXml(in); // throws Exception
		env.addNamedObject(ref);
	    } else
	    if (tag.equals("message-destination-ref")) {
		MessageDestinationRef ref = new MessageDestinationRef();
		ref.readXml(in); // throws Exception
		env.addNamedObject(ref);
	    } else
	    if (tag.equals("persistence-context-ref")) {
		PersistenceContextRef ref = new PersistenceContextRef();
		ref.readXml(in); // throws Exception
		env.addNamedObject(ref);
	    } else
	    if (tag.equals("persistence-unit-ref")) {
		PersistenceUnitRef ref = new PersistenceUnitRef();
		ref.readXml(in); // throws Exception
		env.addNamedObject(ref);
	    } else
	    if (tag.equals("post-construct")) {
		in.takeStart("post-construct");
		// The class name is optional here; a null value makes addCallbackMethod fall back to the
		// main class.
		String className = in.peekLeaf("lifecycle-callback-class");
		String methodName = in.takeLeaf("lifecycle-callback-method");
		in.takeEnd("post-construct");
		addCallbackMethod(className, methodName, 0);
	    } else
	    if (tag.equals("pre-destroy")) {
		in.takeStart("pre-destroy");
		String className = in.peekLeaf("lifecycle-callback-class");
		String methodName = in.takeLeaf("lifecycle-callback-method");
		in.takeEnd("pre-destroy");
		addCallbackMethod(className, methodName, 1);
	    } else
	    if (tag.equals("callback-handler")) {
		callbackHandler = in.takeLeaf("callback-handler");
	    } else
	    if (tag.equals("message-destination")) {
		addMessageDestination(new MessageDestination(in));
	    } else {
		in.skipBranch();
	    }
	}
	in.takeEnd("application-client");
    }

    private void readVersionInfo(XmlReader in) {
	// The version comes from the version attribute, then the namespace, then whether a DOCTYPE is
	// present. For the attribute, "5.1.2" sets major 5, fails to parse "1.2" as the minor part,
	// and falls through to the 1.4 default. In ".5" the dot is at 0, so the whole string is
	// parsed, fails, and also yields 1.4.
	String version = in.peekAttribute("version");
	if (version != null) {
	    int pos = version.indexOf('.');
	    if (pos > 0) {
		try {
		    majorVersion = Integer.parseInt(version.substring(0, pos));
		    minorVersion = Integer.parseInt(version.substring(pos+1));
		    return;
		} catch (NumberFormatException ex) {
		    ;
		}
	    } else {
		try {
		    majorVersion = Integer.parseInt(version);
		    minorVersion = 0;
		    return;
		} catch (NumberFormatException ex) {
		    ;
		}
	    }
	    majorVersion = 1;
	    minorVersion = 4;
	    return;
	}
	String xmlns = in.peekAttribute("xmlns");
	if (xmlns != null) {
	    // The older J2EE namespace means 1.4; any other namespace is taken as 5.0.
	    if (xmlns.equals("http://java.sun.com/xml/ns/j2ee")) {
		majorVersion = 1;
		minorVersion = 4;
	    } else {
		majorVersion = 5;
		minorVersion = 0;
	    }
	    return;
	}
	// A DOCTYPE with no version or namespace is read as 1.3.
	if (in.getDoctype() != null) {
	    majorVersion = 1;
	    minorVersion = 3;
	} else {
	    majorVersion = 1;
	    minorVersion = 4;
	}
    }

    //
    // 读取扩展描述文件。
    //
    public void readConfig(XmlReader in) throws IOException, ScanException {
	// Must follow readXml, because each message-destination entry here has to name a destination
	// the descriptor already declared; otherwise a ScanException stops the read.
	in.takeStart("java");
	env.readConfig(in);
	String name, jndiName;
	while (in.atStart("message-destination")) {
	    in.takeStart("message-destination");
	    name = in.takeLeaf("message-destination-name");
	    jndiName = in.takeLeaf("jndi-name");
	    in.takeEnd("message-destination");
	    MessageDestination dest = getMessageDestination(name);
	    if (dest == null)
		throw new ScanException("Undefined message destination: "+name, in.getLocator());
	    dest.setJndiName(jndiName);
	}
	in.takeEnd("java");
    }

    //
    // 写入扩展描述文件。
    //
    public void writeConfig(XmlWriter out) throws IOException {
	out.writeStartTag("java");
	env.writeConfig(out);
	for (MessageDestination dest : getMessageDestinations()) {
	    out.writeStartTag("message-destination");
	    out.writeTaggedText("message-destination-name", dest.getName());
	    out.writeTaggedText("jndi-name", dest.getJndiName());
	    out.writeEndTag("message-destination");
	}
	out.writeEndTag("java");
    }

    protected void resolveExternalReferences() {
	for (NamedObject ref : env.getNamedObjects()) {
	    if (ref instanceof Resolveable)
		resolveExternalReference((Resolveable)ref);
	}
    }

    public void readModuleConfig(XmlReader in) throws IOException, ScanException {
	try {
	    in.takeStart("fensalor-client");
	    readConfig(in);
	    in.takeEnd("fensalor-client");
	} finally {
	    in.close();
	}
    }

    private final static String MANIFEST_ENTRY = "META-INF/MANIFEST.MF";

    //
    // Determine the main class by reading manifest.
    //
    private String readMainClassName() {
	try {
	    Manifest man = new Manifest();
	    URL manURL = getResource(MANIFEST_ENTRY);
	    // Only an IOException becomes null here. A missing Main-Class attribute also yields null,
	    // which leaves getMainClass returning null.
	    InputStream in = manURL.openStream();
	    man.read(in);
	    in.close();
	    Attributes attributes = man.getMainAttributes();
	    if (attributes == null)
		return null;
	    else
		return (String)attributes.get(Attributes.Name.MAIN_CLASS);
	} catch (IOException ex) {
	    return null;
	}
    }
}
