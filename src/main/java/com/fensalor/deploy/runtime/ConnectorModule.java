/*
 * Models a resource adapter (connector) module: `readXml` parses the connector descriptor into
 * vendor and version fields, shared config properties, outbound connection definitions, inbound
 * message listeners, admin objects and security permissions. `readConfig` then builds the runtime
 * outbound adapters from those definitions, so the descriptor must be read first. `load(File,
 * URL)` fills in defaults for anything still missing, and `initialize` unpacks the archive and
 * builds the module class loader. `postRegister` and `destroy` add and remove the outbound
 * adapters as MBeans alongside the module itself. `load()` and `unload()` hand the module to the
 * `JCAService` when one is available.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.connector.JCAService;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.management.JMException;
import javax.resource.spi.ResourceAdapter;

/**
 * Resource adapter (connector) module.
 */
public class ConnectorModule extends J2EEModule implements ConnectorModuleMBean {
    /**
     * `specVersion` comes from the connector element's `version` attribute in the newer layout, or
     * from the `spec-version` leaf in the older layout.
     */
    private String vendorName, specVersion, eisType, version;
    private String resourceAdapterClass;
    private ConfigProperties configProperties = new ConfigProperties();
    private ResourceAdapter resourceAdapterInstance;
    // These are the outbound resource module elements defined in the DD file.
    private OutboundResourceAdapterModel[] outboundAdapterDefs;
    // These are the created outbound resource adapter instances bound to JNDI names.
    private OutboundResourceAdapterModel[] outboundAdapters;
    /**
     * Stays null until an `inbound-resourceadapter` element is parsed; `load(File, URL)` replaces
     * null with an empty array.
     */
    private InboundResourceAdapterModel[] inboundAdapters;
    private AdminObject[] adminObjects = new AdminObject[0];
    private String[] securityPermissions = new String[0];
    /**
     * True when the connector element carries a `version` attribute; it selects which descriptor
     * layout `readXml` expects.
     */
    private boolean isJCA15;
    /**
     * Set only by `initialize`, so `getClassLoader` returns null before that call.
     */
    private DynamicClassLoader loader;

    public ConnectorModule() {}

    ConnectorModule(J2EEApplication app, String uri, String altdd) {
        super(app, uri, altdd);
    }

    /**
     * Reads the specified .rar file or top-level directory to obtain a connector module.
     * @param file The .rar file or top-level directory to read a connector module from.
     * @return A connector module that is not loaded.
     * @throws IOException If a problem occurs due to an IO error.
     * @throws ScanException If a parsing error has occurred.
     * @throws InvalidModuleException If the file or directory is invalid.
     */
    public static ConnectorModule open(File file)
        throws IOException, ScanException, InvalidModuleException {
        ConnectorModule module = new ConnectorModule();
        module.load(file, null);
        return module;
    }

    @Override
    public String getJ2eeType() {
        return "ResourceAdapterModule";
    }

    @Override
    public ModuleType getModuleType() {
        return ModuleType.RAR;
    }

    @Override
    public String getVendorName() {
        return vendorName;
    }

    @Override
    public String getSpecVersion() {
        return specVersion;
    }

    @Override
    public String getEISType() {
        return eisType;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getResourceAdapterClass() {
        return resourceAdapterClass;
    }

    public ResourceAdapter getResourceAdapterInstance() {
        return resourceAdapterInstance;
    }

    public void setResourceAdapterInstance(ResourceAdapter instance) {
        this.resourceAdapterInstance = instance;
    }

    public ConfigProperties getConfigProperties() {
        return configProperties;
    }

    public OutboundResourceAdapterModel[] getOutboundResourceAdapterDefs() {
        return outboundAdapterDefs;
    }

    /**
     * Linear search that returns the first definition whose connection factory interface equals
     * the argument, or null if none matches. The descriptor must already be read, since the loop
     * dereferences `outboundAdapterDefs`.
     */
    public OutboundResourceAdapterModel getOutboundResourceAdapterDef(String connectionFactoryInterface) {
        for (OutboundResourceAdapterModel adapter: outboundAdapterDefs) {
            if (adapter.getConnectionFactoryInterface().equals(connectionFactoryInterface))
                return adapter;
        }

        return null;
    }

    public OutboundResourceAdapterModel[] getOutboundResourceAdapterModels() {
        return outboundAdapters;
    }

    public InboundResourceAdapterModel[] getInboundResourceAdapterDefs() {
        return inboundAdapters;
    }

    /**
     * Returns the first listener with a matching type, or null; this iterates `inboundAdapters`
     * directly, so it needs that array to be set by parsing or by `load`.
     */
    public InboundResourceAdapterModel getInboundResourceAdapterDef(String messageListenerType) {
        for (InboundResourceAdapterModel adapter: inboundAdapters) {
            if (adapter.getMessageListenerType().equals(messageListenerType))
                return adapter;
        }

        return null;
    }

    public InboundResourceAdapterModel[] getInboundResourceAdapterModels() {
        // Unlike `getInboundResourceAdapterDefs`, this never returns null, because a missing array
        // becomes an empty one.
        return inboundAdapters == null ? new InboundResourceAdapterModel[0] : inboundAdapters;
    }

    public AdminObject[] getAdminObjects() {
        return adminObjects;
    }

    public String[] getSecurityPermissions() {
        return securityPermissions;
    }

    @Override
    public ClassLoader getClassLoader() {
        return loader;
    }

    @Override
    public String[] getResourceAdapters() {
        // One object name per created outbound adapter, in array order; this relies on
        // `outboundAdapters` being non-null, which `load(File, URL)` ensures.
        String[] result = new String[outboundAdapters.length];
        for (int i = 0; i < result.length; ++i) {
            result[i] = outboundAdapters[i].getObjectName();
        }
        return result;
    }

    @Override
    public void postRegister(Boolean registrationDone) {
        super.postRegister(registrationDone);
        // Adapters become MBeans only once the module's own registration succeeded. A
        // `JMException` ends the loop without propagating, so later adapters stay unregistered.
        if (registrationDone) {
            try {
                for (OutboundResourceAdapterModel adapter: outboundAdapters) {
                    getMBeanServer().registerMBean(adapter, null);
                }
            }
            catch (JMException ex) {}
        }
    }

    @Override
    public void destroy() {
        try {
            // Unregisters each adapter by its object name; as in `postRegister`, the first
            // `JMException` stops the loop and is discarded.
            for (OutboundResourceAdapterModel adapter: outboundAdapters) {
                getMBeanServer().unregisterMBean(adapter.objectName());
            }
        }
        catch (JMException ex) {}
    }

    public void initialize() throws Exception {
        // unpack
        File rarFile = getSourceFile();
        File baseDir = null;
        // An archive file is unpacked into the temp directory, which is removed first so content
        // from an earlier unpack cannot mix in; a directory source is used in place.
        if (rarFile.isFile()) {
            baseDir = getTempDir();
            FileUtil.removeDir(baseDir);
            FileUtil.unpackJarFile(rarFile, baseDir);
        }
        else
            baseDir = rarFile;

        // create classloader
        ClassLoader parent = null;
        // Parent loader fallback order: the application's loader, then the thread context loader,
        // then the system loader.
        if (app != null)
            parent = app.getClassLoader();
        if (parent == null)
            parent = Thread.currentThread().getContextClassLoader();
        if (parent == null)
            parent = ClassLoader.getSystemClassLoader();

        loader = new DynamicClassLoader(parent);
        // The base directory is added as a class path root before the jars found beneath it.
        loader.addFile(baseDir);
        addJars(baseDir, loader);
    }

    /**
     * Walks the tree recursively. A directory whose name ends in `.jar` is added as one entry and
     * not descended, other directories are searched, and plain files ending in `.jar` are added.
     * For example, `base/lib/a.jar` and a folder `base/x.jar/` are both added, and `base/lib` is
     * searched. `dir.list()` returns null for a non-directory or an I/O error, which ends that
     * branch.
     */
    private void addJars(File dir, DynamicClassLoader loader) throws IOException {
        String[] filenames = dir.list();
        if (filenames == null)
            return;
        for (String name: filenames) {
            File file = new File(dir, name);
            if (file.isDirectory()) {
                if (name.endsWith(".jar"))
                    loader.addFile(file);
                else
                    addJars(file, loader);
            }
            else if (name.endsWith(".jar"))
                loader.addFile(file);
        }
    }

    @Override
    protected void load() throws Exception {
        // With no `JCAService` instance, loading is a no-op.
        JCAService service = JCAService.getInstance();
        if (service != null)
            service.loadConnectorModule(this);
    }

    @Override
    protected void unload() throws Exception {
        JCAService service = JCAService.getInstance();
        if (service != null)
            service.unloadConnectorModule(this);
    }

    @Override
    protected void load(File file, URL ddurl)
        throws IOException, ScanException, InvalidModuleException {
        // After the superclass load, any adapter arrays still null get defaults, so later code can
        // iterate them without null checks.
        super.load(file, ddurl);

        // processes some missing pieces
        if (this.outboundAdapters == null) {
            // When no configuration supplied outbound adapters, only the first definition gets a
            // default adapter; with no definitions, both arrays become empty.
            if (outboundAdapterDefs != null && outboundAdapterDefs.length > 0)
                createDefaultOutboundAdapter(outboundAdapterDefs[0]);
            else {
                outboundAdapterDefs = new OutboundResourceAdapterModel[0];
                outboundAdapters = new OutboundResourceAdapterModel[0];
            }
        }
        if (this.inboundAdapters == null) {
            this.inboundAdapters = new InboundResourceAdapterModel[0];
        }
    }

    /**
     * Builds the JNDI-style name from the deployment context. An EAR app `shop` with URI `pay.rar`
     * gives `eis/shop_pay.rar`, any other app `shop` gives `eis/shop`, and with no app the module
     * file name is used, e.g. `eis/pay.rar`.
     */
    private void createDefaultOutboundAdapter(OutboundResourceAdapterModel adapterDef) {
        String name;
        if (app != null && app.getModuleType() == ModuleType.EAR)
            name = "eis/" + app.getName() + "_" + getURI();
        else if (app != null)
            name = "eis/" + app.getName();
        else
            name = "eis/" + moduleFile.getName();
        OutboundResourceAdapterModel adapter = new OutboundResourceAdapterModel(adapterDef);
        adapter.setName(name);
        this.outboundAdapters = new OutboundResourceAdapterModel[1];
        this.outboundAdapters[0] = adapter;
    }

    @Override
    public void readXml(XmlReader in) throws IOException, ScanException {
        in.takeStart("connector");
        this.specVersion = in.peekAttribute("version");
        // `peekAttribute` yields null when the attribute is absent, so a missing `version`
        // attribute means the older descriptor layout.
        this.isJCA15 = (this.specVersion != null);
        this.moduleName = in.peekLeaf("module-name");

        Descriptor desc = Descriptor.readDescriptionGroup(in);
        this.displayName = desc.getDisplayName();
        this.description = desc.getDescription();

        // The reader is sequential, so these leaves must be taken in the order the descriptor
        // lists them; the two layouts differ in the version element names.
        if (this.isJCA15) {
            this.vendorName = in.takeLeaf("vendor-name");
            this.eisType = in.takeLeaf("eis-type");
            this.version = in.takeLeaf("resourceadapter-version");
        }
        else {
            this.vendorName = in.takeLeaf("vendor-name");
            this.specVersion = in.peekLeaf("spec-version");
            this.eisType = in.takeLeaf("eis-type");
            this.version = in.takeLeaf("version");
        }

        // The optional license block is consumed and discarded, so parsing can continue past it.
        if (in.atStart("license")) {
            in.takeStart("license");
            Descriptor.skipDescription(in);
            in.takeLeaf("license-required");
            in.takeEnd("license");
        }

        // In the newer layout, the adapter class and config properties come first, then the
        // optional outbound and inbound sections, then admin objects and permissions. The older
        // layout has a single flat resourceadapter describing one outbound definition.
        if (this.isJCA15) {
            in.takeStart("resourceadapter");
            this.resourceAdapterClass = in.peekLeaf("resourceadapter-class");
            this.configProperties.readXml(in);
            if (in.atStart("outbound-resourceadapter"))
                readOutboundResourceAdapters(in);
            if (in.atStart("inbound-resourceadapter"))
                readInboundResourceAdapters(in);
            this.adminObjects = readAdminObjects(in);
            this.securityPermissions = readSecurityPermissions(in);
            in.takeEnd("resourceadapter");
        }
        else
            readResourceAdapter(in);
        in.takeEnd("connector");
    }

    /**
     * Each `connection-definition` becomes one definition; zero definitions yield an empty array.
     */
    private void readOutboundResourceAdapters(XmlReader in) throws IOException, ScanException {
        List<OutboundResourceAdapterModel> adapters = Utils.newList();
        // there is only one "outbound-resourceadapter" element
        in.takeStart("outbound-resourceadapter");
        while (in.atStart("connection-definition")) {
            OutboundResourceAdapterModel adapter = new OutboundResourceAdapterModel(this);
            adapters.add(adapter);
            in.takeStart("connection-definition");
            adapter.setManagedConnectionFactoryClass(in.takeLeaf("managedconnectionfactory-class"));
            adapter.getConfigProperties().readXml(in);
            adapter.setConnectionFactoryInterface(in.takeLeaf("connectionfactory-interface"));
            adapter.setConnectionFactoryImplClass(in.takeLeaf("connectionfactory-impl-class"));
            adapter.setConnectionInterface(in.takeLeaf("connection-interface"));
            adapter.setConnectionImplClass(in.takeLeaf("connection-impl-class"));
            in.takeEnd("connection-definition");
        }
        // Transaction support, authentication mechanisms and reauthentication follow all the
        // definitions, so they are read once and then copied onto every definition in the loop
        // below.
        String txSupport = in.takeLeaf("transaction-support");
        AuthMechanism[] authMechanisms = readAuthenticationMechanisms(in);
        boolean reauthSupport = in.takeBoolean("reauthentication-support");
        in.takeEnd("outbound-resourceadapter");

        for (OutboundResourceAdapterModel adapter: adapters) {
            adapter.setTransactionSupport(txSupport);
            adapter.setAuthenticationMechanisms(authMechanisms);
            adapter.setReauthenticationSupport(reauthSupport);
        }

        this.outboundAdapterDefs = adapters.toArray(new OutboundResourceAdapterModel[0]);
    }

    /**
     * Older-layout descriptor: exactly one outbound definition. Here config properties come after
     * `transaction-support`, and the reads mirror that element order.
     */
    private void readResourceAdapter(XmlReader in) throws IOException, ScanException {
        OutboundResourceAdapterModel adapter = new OutboundResourceAdapterModel(this);
        in.takeStart("resourceadapter");
        adapter.setManagedConnectionFactoryClass(in.takeLeaf("managedconnectionfactory-class"));
        adapter.setConnectionFactoryInterface(in.takeLeaf("connectionfactory-interface"));
        adapter.setConnectionFactoryImplClass(in.takeLeaf("connectionfactory-impl-class"));
        adapter.setConnectionInterface(in.takeLeaf("connection-interface"));
        adapter.setConnectionImplClass(in.takeLeaf("connection-impl-class"));
        adapter.setTransactionSupport(in.takeLeaf("transaction-support"));
        adapter.getConfigProperties().readXml(in);
        adapter.setAuthenticationMechanisms(readAuthenticationMechanisms(in));
        adapter.setReauthenticationSupport(in.takeBoolean("reauthentication-support"));
        this.securityPermissions = readSecurityPermissions(in);
        in.takeEnd("resourceadapter");

        this.outboundAdapterDefs = new OutboundResourceAdapterModel[1];
        this.outboundAdapterDefs[0] = adapter;
    }

    private void readInboundResourceAdapters(XmlReader in) throws IOException, ScanException {
        // create the inboundresource adapter models
        List<InboundResourceAdapterModel> adapters = Utils.newList();
        in.takeStart("inbound-resourceadapter");
        // `messageadapter` is optional; without it, the module ends up with an empty inbound
        // array.
        if (in.atStart("messageadapter")) {
            in.takeStart("messageadapter");
            while (in.atStart("messagelistener")) {
                // Each `messagelistener` yields one model holding its listener type, activation
                // spec class and the names of its required config properties.
                InboundResourceAdapterModel adapter = new InboundResourceAdapterModel();
                adapters.add(adapter);
                in.takeStart("messagelistener");
                adapter.setMessageListenerType(in.takeLeaf("messagelistener-type"));
                in.takeStart("activationspec");
                adapter.setActivationSpecClass(in.takeLeaf("activationspec-class"));
                adapter.setRequiredConfigProperties(readRequiredConfigProperties(in));
                in.takeEnd("activationspec");
                in.takeEnd("messagelistener");
            }
            in.takeEnd("messageadapter");
        }
        in.takeEnd("inbound-resourceadapter");

        this.inboundAdapters = adapters.toArray(new InboundResourceAdapterModel[0]);
    }

    private AdminObject[] readAdminObjects(XmlReader in) throws IOException, ScanException {
        List<AdminObject> result = Utils.newList();
        // The `AdminObject` constructor must consume its whole element, or `atStart` would keep
        // matching and the loop would not end.
        while (in.atStart("adminobject")) {
            AdminObject adminObject = new AdminObject(in);
            result.add(adminObject);
        }
        return result.toArray(new AdminObject[0]);
    }

    private String[] readRequiredConfigProperties(XmlReader in) throws IOException, ScanException {
        List<String> result = Utils.newList();
        while (in.atStart("required-config-property")) {
            in.takeStart("required-config-property");
            // Descriptions are skipped, so only the property names are kept.
            Descriptor.skipDescription(in);
            result.add(in.takeLeaf("config-property-name"));
            in.takeEnd("required-config-property");
        }
        return result.toArray(new String[0]);
    }

    private AuthMechanism[] readAuthenticationMechanisms(XmlReader in)
        throws IOException, ScanException {
        List<AuthMechanism> result = Utils.newList();
        // As with admin objects, each `AuthMechanism` constructor consumes its own element to
        // advance the reader.
        while (in.atStart("authentication-mechanism")) {
            AuthMechanism authMechanism = new AuthMechanism(in);
            result.add(authMechanism);
        }
        return result.toArray(new AuthMechanism[0]);
    }

    private String[] readSecurityPermissions(XmlReader in) throws IOException, ScanException {
        List<String> result = Utils.newList();
        while (in.atStart("security-permission")) {
            // The unnamed `takeStart` and `takeEnd` consume the current element, which `atStart`
            // has just confirmed is `security-permission`.
            in.takeStart();
            Descriptor.skipDescription(in);
            result.add(in.takeLeaf("security-permission-spec"));
            in.takeEnd();
        }
        return result.toArray(new String[0]);
    }

    @Override
    public void readConfig(XmlReader in) throws IOException, ScanException {
        // Replaces `outboundAdapters` with one adapter per `resourceadapter` element. The shared
        // config properties are read first because they precede those elements.
        List<OutboundResourceAdapterModel> adapters = Utils.newList();
        in.takeStart("connector");
        this.configProperties.readConfig(in);
        while (in.atStart("resourceadapter")) {
            in.takeStart("resourceadapter");
            OutboundResourceAdapterModel adapter = readOutboundResourceAdapterConfig(in);
            adapters.add(adapter);
            in.takeEnd("resourceadapter");
        }
        in.takeEnd("connector");
        this.outboundAdapters = adapters.toArray(new OutboundResourceAdapterModel[0]);
    }

    private OutboundResourceAdapterModel readOutboundResourceAdapterConfig(XmlReader in)
        throws IOException, ScanException {
        // The attribute picks the definition to base the adapter on. An unknown interface raises a
        // `ScanException` carrying the reader's location.
        String connectionFactoryInterface = in.peekAttribute("connectionfactory-interface");
        OutboundResourceAdapterModel adapterDef = null;
        if (connectionFactoryInterface != null) {
            adapterDef = getOutboundResourceAdapterDef(connectionFactoryInterface);
            if (adapterDef == null) {
                throw new ScanException(
                        "Outbound resource adapter not found for the given connection factory interface: " +
                        connectionFactoryInterface, in.getLocator());
            }
        }
        else {
            // Omitting the attribute is allowed only when there is exactly one definition; with
            // two definitions and no attribute, a `ScanException` is raised.
            if (outboundAdapterDefs.length != 1) {
                throw new ScanException("Must use connectionfactory-interface attribute " +
                        "to identify an outbound resource adapter.", in.getLocator());
            }
            adapterDef = outboundAdapterDefs[0];
        }

        // The new adapter starts from the chosen definition, and its own configuration is then
        // read on top.
        OutboundResourceAdapterModel adapter = new OutboundResourceAdapterModel(adapterDef);
        adapter.readConfig(in);
        return adapter;
    }

    @Override
    public void writeConfig(XmlWriter out) throws IOException {
        out.writeStartTag("connector");
        this.configProperties.writeConfig(out);
        // The `connectionfactory-interface` attribute is written for every adapter, so
        // `readConfig` can match each one even when several definitions exist; `outboundAdapters`
        // must be non-null here.
        for (OutboundResourceAdapterModel adapter: this.outboundAdapters) {
            out.writeStartTag("resourceadapter");
            out.writeAttribute("connectionfactory-interface",
                adapter.getConnectionFactoryInterface());
            adapter.writeConfig(out);
            out.writeEndTag("resourceadapter");
        }
        out.writeEndTag("connector");
    }

    @Override
    protected void resolveExternalReferences() {
        // do nothing.
    }

    @Override
    public void readModuleConfig(XmlReader in) throws IOException, ScanException {
        // The module config wraps the connector config in a `fensalor-ra` element; the reader is
        // closed in `finally` even when parsing throws.
        try {
            in.takeStart("fensalor-ra");
            readConfig(in);
            in.takeEnd("fensalor-ra");
        }
        finally {
            in.close();
        }
    }
}
