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
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * This class provides several methods getting information and 
 * updating information from/into domains.xml. 
 */
public class DomainManager {
    private List<DomainConfig> domains = Utils.newList();

    /** 
     * The FENSALOR_HOME directory.
     */
    private String fensalorHome = null;

    /** 
     * The root directory of the domain templates.
     */
    private File templateRoot = null;

    /** 
     * The root directory of the domains.
     */
    private File domainsRoot = null;

    /** 
     * The root directory of the temporary folder.
     */
    private File tempfilesRoot = null;

    /** 
     * The root directory of the applications.
     */
    private File applicationsRoot = null;
    
    /** 
     * The default basic template.
     */
    private File defaultTemplate = null;

    /** 
     * The default basic template. It is the same as the defaultTemplate
     */
    private File defaultLiteTemplate = null;

    /** 
     * The default cluster template.
     */
    private File defaultFullTemplate = null;
    
    /**
     * The domains.xml file.
     */
    private File domainsFile = null;
    
    /**
     * The datasources.xml file.
     */
    private File datasourcesFile = null;
    
    /**
     * The fensalor.conf file.
     */
    private File fensalorFile = null;
    
    /**
     * The server.xml file.
     */
    private File applicationsFile = null;
    
    /**
     * The fensalor env file.
     */
    private File fensalorEnvFile = null;

    /**
     * Initialize the DomainManager with the FENSALOR_HOME directory.
     * @param fensalorHome FENSALOR_HOME directory.
     * @return True when successes, False when failed.
     */
    public boolean initialize(String fensalorHome) {
        // A null or blank home leaves every path unset, and false is returned.
        if(fensalorHome == null || fensalorHome.trim().length() == 0) {
            return false;
        }
        this.fensalorHome = fensalorHome;

        this.domainsRoot = new File(fensalorHome, "domains");
        this.tempfilesRoot = new File(fensalorHome, "tempfiles");
        this.templateRoot = new File(fensalorHome, "templates");
        this.applicationsRoot = new File(tempfilesRoot,
                                         "applications");

        this.defaultTemplate = new File(templateRoot,
                                        "basic.jar");
        // This points at the same basic.jar as defaultTemplate.
        this.defaultLiteTemplate =
            new File(templateRoot,"basic.jar");
        this.defaultFullTemplate =
            new File(templateRoot, "cluster.jar");
        
        this.domainsFile = new File(fensalorHome, "domains.xml");
        this.datasourcesFile = new File(tempfilesRoot,
                                        "config/datasources.xml");
        this.fensalorFile = new File(tempfilesRoot, "config/fensalor.conf");
        this.applicationsFile = new File(tempfilesRoot,
                                         "config/server.xml");

        // The env script name depends on the OS: setenv.cmd on Windows and setenv elsewhere.
        if(System.getProperty("os.name").startsWith("Windows")) {
            this.fensalorEnvFile = new File(tempfilesRoot,
                                          "bin/setenv.cmd");
        } else {
            this.fensalorEnvFile = new File(tempfilesRoot,
                                          "bin/setenv");
        }

        return true;
    }

    /**
     * Load all the datasources from datasources.xml.
     * @return DataSourceConfig[] datasources
     * @throws Exception
     */
    private DataSourceConfig[] loadDataSources() throws Exception {
        JDBCConfig config = null;
        config = new JDBCConfig(datasourcesFile);
        return config.getDataSources();
    }

    /**
     * Load all the user applications through the J2EE deployer.
     * @return List of J2EEApplication
     * @throws Exception
     */
    private List<J2EEApplication> loadJ2EEApplications() throws Exception {
        J2EEDeployer deployer = new J2EEDeployer();
        deployer.loadConfig();
        return deployer.getUserApps();
    }

    /**
     * Save the user applications through the J2EE deployer.
     * @param config DomainConfig
     * @throws Exception
     */
    private void saveJ2EEApplications(DomainConfig config) throws Exception {
        J2EEDeployer deployer = new J2EEDeployer();
        deployer.loadConfig();   // keeps the file's system applications
        deployer.setUserApps(config.getApplications());
        deployer.saveConfig();
    }

    /**
     * Save the jdbc datasources into datasources.xml.
     * @param config DomainConfig
     * @throws Exception
     */
    private void saveDataSources(DomainConfig config) throws Exception {
        File tempFile = new File(datasourcesFile.getAbsolutePath() + ".bak");
        JDBCConfig jdbcConfig = null;
        jdbcConfig = new JDBCConfig(datasourcesFile);
        List<DataSourceConfig> datasources = config.getDatasources();
        for(DataSourceConfig ds : datasources) {
            // Only datasources whose name is not already in the file are added. A config entry
            // that shares a name with an existing one does not replace it.
            if(jdbcConfig.getDataSource(ds.getName()) == null) {
                jdbcConfig.addDataSource(ds);
            }
        }
        XmlWriter out = null;
        out = new XmlWriter(new OutputStreamWriter(
                            new FileOutputStream(tempFile), "UTF-8"));
        out.writeXmlDeclaration("UTF-8");
        jdbcConfig.writeXml(out);
        out.close();

        // The new content is written to a ".bak" file first and only then swapped in. If writing
        // fails, the original datasources.xml is left as it was.
        datasourcesFile.delete();
        tempFile.renameTo(datasourcesFile);
    }

    /**
     * Replace the env variables in the specified fensalor_env file.
     * @param env: String[] variable names
     * @param values: values corresponding the variable names
     * @throws IOException
     */
    private void replaceEnv(String[] env, String[] values) throws IOException {
        File srcFile = fensalorEnvFile;
        File destFile = new File(fensalorEnvFile.getAbsoluteFile() + ".bak");
        
        String data = null;
        BufferedInputStream src = new BufferedInputStream(
                                    new FileInputStream(srcFile));
        BufferedOutputStream dest = new BufferedOutputStream(
                                          new FileOutputStream(destFile));
        DataInputStream dis = new DataInputStream(src);
        // Analyse the env file, if var already exists, replace with the
        // new value, other lines are copied unchanged.
        while((data = dis.readLine()) != null) {
            // Every name is checked against every line. A line such as "set FENSALOR_HOME=..." is
            // rewritten in Windows syntax, and "FENSALOR_HOME=..." in shell syntax. Lines that match
            // no name are copied as they are.
            for(int i = 0; i < env.length; i++) {
                if(data.startsWith("set "+env[i]+"=")) {
                    data = "set " + env[i] + "=" + values[i];
                } else if(data.startsWith(env[i]+"=")) {
                    data = env[i] + "=" + values[i];
                }
            }
            // Each line is written back with DomainUtil.LINE_SEP, so the rewritten file always
            // ends with a separator, whatever line endings the original used.
            dest.write(data.getBytes());
            dest.write(DomainUtil.LINE_SEP.getBytes());
        }

        dest.close();
        src.close();
        dis.close();
        // The original env file is deleted only after the whole copy is closed. The ".bak" file
        // then takes its name.
        srcFile.delete();
        destFile.renameTo(srcFile);
    }

    /**
     * Update the Muxer ports in fensalor.conf and rewrite the file.
     * @param server ServerConfig
     * @throws Exception
     */
    private void replaceServer(ServerConfig server) throws Exception {
        ServiceConfigParser parser = new ServiceConfigParser();
        List<ServiceConfig> parsedList = parser.parse(this.fensalorFile.toURL());
        for (ServiceConfig service: parsedList) {
            // Only Muxer services get new ports. SecurePort is set only when SSL is on, so an
            // existing SecurePort stays in the file when SSL is off.
            if (service.getClassName().equals("com.fensalor.net.Muxer")) {
                Map<String, String> attributes = service.getAttributes();
                attributes.put("Port", String.valueOf(server.getPort()));
                attributes.put("SSLEnabled",
                               String.valueOf(server.isEnabledSSL()));
                if (server.isEnabledSSL()) {
                    attributes.put("SecurePort",
                                   String.valueOf(server.getSSLPort()));

                }
            }
        }

        // The temp file is created next to fensalor.conf so that the rename below stays within one
        // directory.
        File tempFile = File.createTempFile("config", null,
                                            this.fensalorFile.getParentFile());
        XmlWriter out = new XmlWriter(
            new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"), 4);
        out.writeXmlDeclaration("UTF-8");
        out.writeln("<CONFIG>");
        out.writeln();
        for (ServiceConfig config : parsedList) {
            out.writeln("<SERVICE");
            if (config.getClassName() != null) {
                out.writeAttribute("   CLASS", config.getClassName());
                out.writeln();
            }
            if (config.getClassPath()!=null) {
                out.writeAttribute("   CLASSPATH", config.getClassPath());
                out.writeln();
            }
            if (config.getName()!=null) {
                out.writeAttribute("   NAME", config.getName());
                out.writeln();
            }
            if (config.getDescription()!=null) {
                out.writeAttribute("   DESCRIPTION", config.getDescription());
                out.writeln();
            }
            out.writeln("    >");
            out.indentPlus();
            List<String> types = config.getArgumentTypes();
            List<Object> values = config.getArgumentValues();
            if (types != null) {
                for (int i=0; i<types.size(); i++) {
                    String type = types.get(i);
                    // Argument values are paired with types by index, so the value list must be at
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
                // Values and keys are taken as two separate arrays and paired by index. This
                // relies on both views of the map iterating in the same order.
                Object[] values1 = attrs.values().toArray();
                Object[] names = attrs.keySet().toArray();
                for (int i = 0; i<attrs.size(); i++) {
                    out.write("<ATTRIBUTE");
                    out.writeAttribute("NAME", (String)names[i]);
                    out.writeAttribute("VALUE", (String)values1[i]);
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
        
        this.fensalorFile.delete();
        tempFile.renameTo(this.fensalorFile);
    }


    /**
     * Load all the domains that can be found in the global domains.xml.
     * Note that only name and path are loaded.
     * @throws Exception
     */
    public void loadDomain() throws Exception {
        DomainConfig resource = null;
        String name = null;
        String value = null;

        URL url = domainsFile.toURL();
        XmlReader in = XmlReader.open(new InputSource(url.toString()));

        in.takeStart("CONFIG");
        in.takeStart("DOMAINS");
        // Each DOMAIN element gives one entry. Only the PATH attribute is kept as the root, and
        // any other attribute is read and ignored.
        while(in.atStart("DOMAIN")) {
            in.takeStart("DOMAIN");
            resource = new DomainConfig();
            resource.setName(in.takeAttribute("NAME"));
            while(in.atStart("ATTRIBUTE")) {
                in.takeStart();
                name = in.takeAttribute("NAME");
                value = in.takeAttribute("VALUE");
                // A relative PATH such as "domains/d1", as written by saveDomain, is stored
                // unchanged here.
                if(name.equals("PATH")) {
                    resource.setRoot(value);
                }
                in.takeEnd();
            }

            domains.add(resource);
            resource = null;
            in.takeEnd("DOMAIN");
        }
        in.takeEnd("DOMAINS");
        in.takeEnd("CONFIG");
        in.close();
    }

    /**
     * Save the domains into the domains.xml file.
     * @throws Exception
     */
    public void saveDomain() throws Exception {
        String path = null;
        // domains.xml is overwritten directly, not through a temp file, and every entry in the
        // in-memory list is written out.
        Writer out = new OutputStreamWriter(new FileOutputStream(domainsFile), "UTF-8");
        XmlWriter writer = new XmlWriter(out);
        
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.writeln();
        writer.writeStartTag("CONFIG");
        writer.writeStartTag("DOMAINS");
        for(DomainConfig domain : domains) {
            writer.writeStartTag("DOMAIN");
            writer.writeAttribute("NAME", domain.getName());
            writer.writeStartTag("ATTRIBUTE");
            writer.writeAttribute("NAME",
                                  "PATH");
            if(isUnderHome(domain.getRoot())) {
                // Because the prefix is removed by length, a root like "/opt/fensalor/domains/d1"
                // under home "/opt/fensalor" becomes "domains/d1" after the separator is dropped.
                // Only a root that starts with fensalorHome followed by a separator is cut.
                path = domain.getRoot().substring(fensalorHome.length());
                path = path.replace('\\', '/');
                if(path.startsWith("/")) {
                    path = path.substring(1);
                }
                writer.writeAttribute("VALUE", path);
            } else {
                writer.writeAttribute("VALUE", domain.getRoot());
            }
            writer.writeEndTag("ATTRIBUTE");
            writer.writeEndTag("DOMAIN");
        }
        writer.writeEndTag("DOMAINS");
        writer.writeEndTag("CONFIG");
        writer.close();
        out.close();
    }

    /**
     * Load the datasources, applications from the given template.
     * @param config DomainConfig
     * @throws Exception
     */
    public void loadResourceFromTemplate(DomainConfig config) 
              throws Exception {
        // When no template is given, the basic template is used.
        if(config.getTemplate() == null) {
            config.setTemplate(defaultTemplate.getAbsolutePath());
        }

        // Every load starts from an empty tempfiles folder, so files left over from an earlier
        // template or domain cannot leak into the new one.
        FileUtil.removeDir(tempfilesRoot);
        File templateFile = new File(config.getTemplate());
        FileUtil.unpackJarFile(templateFile, tempfilesRoot);
        // The datasource and application loaders below read through the server root, so it must
        // point at the unpacked tempfiles before they run.
        Config.setServerRoot(tempfilesRoot.getAbsolutePath());
        config.setDatasources(loadDataSources());
        config.setApplications(loadJ2EEApplications());
    }

    /**
     * Load the datasources, applications from the the existing domain.
     * @param config DomainConfig
     * @throws Exception
     */
    public void loadResourceFromDomain(DomainConfig config) 
              throws Exception {
        FileUtil.removeDir(tempfilesRoot);
        FileUtil.copyDir(rootOf(config), tempfilesRoot);
        Config.setServerRoot(tempfilesRoot.getAbsolutePath());
        config.setDatasources(loadDataSources());
        config.setApplications(loadJ2EEApplications());
    }

    /**
     * Create the domain described by the config and add it into the
     * domain list. The config contains the resources of the domain
     * including datasources and applications.
     * @param config DomainConfig
     * @throws Exception
     */
    public void createDomain(DomainConfig config) throws Exception {

        // mkdirs runs only when the root is missing. Existing content in the root is kept and
        // overwritten by the copy.
        File dest = new File(config.getRoot());
        if(!dest.exists()) {
            dest.mkdirs();
        }
        String[] env = {
                        "FENSALOR_HOME",
                        "DOMAIN_HOME",
                        "DOMAIN_NAME"
                       };
        String[] values = {
                           fensalorHome,
                           dest.getAbsolutePath(),
                           config.getName()
                          };
        // Env, server, datasource and application rewrites all work in place on tempfiles, which
        // an earlier loadResourceFromTemplate or loadResourceFromDomain call must have filled.
        replaceEnv(env, values);
        replaceServer(config.getServer());
        saveDataSources(config);
        saveJ2EEApplications(config);
        // The copy to the domain root comes after every rewrite of the tempfiles, so the domain
        // receives the patched env file, fensalor.conf, datasources and applications.
        FileUtil.copyDir(tempfilesRoot, dest);
        File destBin = new File(dest, "bin");
        DomainUtil.changePermission("+x", destBin.getAbsolutePath());
        domains.add(config);

        FileUtil.removeDir(tempfilesRoot);
    }

    /**
     * Delete the specified domain from domain list and delete the contents
     * if keepContent is set to false.
     * @param name: domain name
     * @param keepContent: true is to keep the contents.
     * @throws Exception
     */
    public void removeDomain(String name, boolean keepContent) throws Exception {
        DomainConfig config = null;
        // A null or blank name does nothing and does not throw.
        if(name == null || name.trim().length() == 0) {
            return;
        }

        // If several domains share a name, the last match in the list is the one removed.
        for(DomainConfig conf : domains) {
            if(conf.getName().equals(name)) {
                config = conf;
            }
        }

        if(config == null) {
            throw new Exception("The domain can't be found.");
        } 
        
        // The directory is deleted before the entry leaves the list. The list is not saved here;
        // saveDomain must be called to persist the removal.
        if(!keepContent) {
            FileUtil.removeDir(rootOf(config));
        }
        domains.remove(config);
    }

    /**
     * Whether the root lies under the home directory, not merely sharing its prefix.
     */
    private boolean isUnderHome(String root) {
        if(!root.startsWith(fensalorHome)) {
            return false;
        }
        if(root.length() == fensalorHome.length()
           || fensalorHome.endsWith("/") || fensalorHome.endsWith("\\")) {
            return true;
        }
        char c = root.charAt(fensalorHome.length());
        return c == '/' || c == '\\';
    }

    /**
     * The domain's directory: a relative root, as domains.xml holds it, lies under the home.
     */
    private File rootOf(DomainConfig config) {
        File root = new File(config.getRoot());
        return root.isAbsolute() ? root : new File(fensalorHome, config.getRoot());
    }

    /**
     * Build a template jar from the config.
     * @param config DomainConfig.
     * @throws Exception
     */
    public void buildTemplate(DomainConfig config) throws Exception {
        saveDataSources(config);
        saveJ2EEApplications(config);
        // The jar is placed beside the domain root, so a root "/x/d1" yields "/x/d1.jar".
        File templateFile = new File(config.getRoot() + ".jar");
        // The jar is built from tempfiles after the datasource and application saves, so it
        // carries those changes. The tempfiles are then removed.
        FileUtil.makeJarFile(templateFile, tempfilesRoot);
        FileUtil.removeDir(tempfilesRoot);
    }

    public void cleanup() {
        FileUtil.removeDir(tempfilesRoot);
    }

    /**
     * @return the domains
     */
    public List<DomainConfig> getDomains() {
        return domains;
    }

    /**
     * @return the templateRoot
     */
    public File getTemplateRoot() {
        return templateRoot;
    }

    /**
     * @return the applicationsRoot
     */
    public File getApplicationsRoot() {
        return applicationsRoot;
    }

    /**
     * @return the defaultTemplate
     */
    public File getDefaultTemplate() {
        return defaultTemplate;
    }

    /**
     * @return the domainsRoot
     */
    public File getDomainsRoot() {
        return domainsRoot;
    }

    /**
     * @return the defaultLiteTemplate
     */
    public File getDefaultLiteTemplate() {
        return defaultLiteTemplate;
    }

    /**
     * @return the defaultFullTemplate
     */
    public File getDefaultFullTemplate() {
        return defaultFullTemplate;
    }

}
