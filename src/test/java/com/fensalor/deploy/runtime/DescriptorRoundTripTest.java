package com.fensalor.deploy.runtime;

import static org.junit.Assert.*;

import com.fensalor.ejb.beans.CalcBean;
import com.fensalor.ejb.beans.CalcLocal;
import com.fensalor.ejb.beans.CalcLocalHome;
import com.fensalor.server.Config;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * Descriptors are read with the shipped DTDs (no network), and what the server writes reads back the same.
 */
public class DescriptorRoundTripTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The system ID is a remote URL, so reading relies on the resolver passed in readEjbJar to
     * supply the DTD.
     */
    private static final String EJB_JAR = "<?xml version=\"1.0\"?>\n<!DOCTYPE ejb-jar PUBLIC"
        + " \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">\n"
        + "<ejb-jar><enterprise-beans><session><ejb-name>Calc</ejb-name>"
        + "<local-home>" + CalcLocalHome.class.getName() + "</local-home><local>" + CalcLocal.class.getName() + "</local>"
        + "<ejb-class>" + CalcBean.class.getName() + "</ejb-class><session-type>Stateless</session-type>"
        + "<transaction-type>Container</transaction-type></session></enterprise-beans></ejb-jar>\n";

    private static EJBModule readEjbJar() throws Exception {
        EJBModule module = new EJBModule();
        XmlReader in = XmlReader.open(new InputSource(new StringReader(EJB_JAR)), XmlUtil.getDefaultResolver());
        module.readXml(in);
        in.close();
        return module;
    }

    private static String config(EJBModule module) throws Exception {
        StringWriter buf = new StringWriter();
        XmlWriter out = new XmlWriter(buf);
        module.writeConfig(out);
        out.flush();
        return buf.toString();
    }

    @Test
    public void ejbJarWithDtdReadsAndItsConfigRoundTrips() throws Exception {
        EJBModule module = readEjbJar();
        assertTrue(module.getEjb("Calc").isSession());
        // A second module read on its own, so the config applied to it cannot reach the first one.
        EJBModule copy = readEjbJar();
        // The config names the bean by ejb-name and must match the descriptor's Calc.
        XmlReader in = XmlReader.open(new InputSource(new StringReader(
            "<ejb><session ejb-name='Calc'><jndi-name>ejb/MyCalc</jndi-name></session></ejb>")));
        copy.readConfig(in);
        in.close();
        assertEquals("ejb/MyCalc", copy.getEjb("Calc").getJndiName());

        String written = config(copy);
        // Read afresh, so its JNDI name can come only from the written config.
        module = readEjbJar();
        in = XmlReader.open(new InputSource(new StringReader(written)));
        module.readConfig(in);
        in.close();
        assertEquals("ejb/MyCalc", module.getEjb("Calc").getJndiName());
        // Writing the same state twice must give identical text.
        assertEquals(written, config(module));
    }

    @Test
    public void serverXmlIsReadAndWrittenBack() throws Exception {
        File root = tmp.getRoot();
        // Config keeps the server root statically; the deployer below reads and writes
        // root/config/server.xml.
        Config.setServerRoot(root.getPath());
        File file = new File(root, "config/server.xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE server PUBLIC"
            + " \"-//Fensalor//DTD Fensalor Server Application 1.1//EN\" \"http://www.fensalor.com/dtds/server_1_1.dtd\">\n"
            + "<server><application name=\"admin\" path=\"applications/admin\" system=\"true\"/>"
            + "<application name=\"shop\" path=\"apps/shop.ear\" start-type=\"manual\" allow-hosts=\"127.0.0.1\""
            + " wait-timeout=\"30\"/></server>\n").getBytes("UTF-8"));
        J2EEDeployer deployer = new J2EEDeployer();
        deployer.loadConfig();
        // admin is marked system, so shop is the only user application.
        assertEquals(1, deployer.getUserApps().size());
        J2EEApplication shop = deployer.getUserApps().get(0);
        assertEquals("shop", shop.getName());
        assertEquals("manual", shop.getStartType());
        deployer.saveConfig();
        // saveConfig overwrites the file. This first saved form is the reference for the second
        // round.
        String first = new String(Files.readAllBytes(file.toPath()), "UTF-8");

        deployer = new J2EEDeployer();
        deployer.loadConfig();
        assertEquals("127.0.0.1", deployer.getUserApps().get(0).getAllowHosts());
        deployer.saveConfig();
        // A second load and save must reproduce the first output exactly.
        assertEquals(first, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // System applications are written back as well, although getUserApps leaves them out.
        assertTrue(first.contains("name=\"admin\"") && first.contains("system=\"true\""));
    }

    /**
     * If the reader loops on this descriptor, the test fails after 10 seconds instead of blocking.
     */
    @Test(timeout = 10000)
    public void appClientDescriptorWithADataSourceIsRead() throws Exception {
        AppClientModule module = new AppClientModule();
        XmlReader in = XmlReader.open(new InputSource(new StringReader(
            "<application-client version='6' metadata-complete='true'><display-name>Client</display-name>"
            + "<data-source><name>java:app/ds</name><class-name>org.h2.Driver</class-name></data-source>"
            + "<callback-handler>a.Handler</callback-handler></application-client>")));
        module.readXml(in);
        in.close();
        // callback-handler follows data-source, so this shows the reader got past the data-source
        // element.
        assertEquals("a.Handler", module.getCallbackHandler());
    }

    @Test
    public void resourceRefWithoutSharingScopeIsShareable() throws Exception {
        ResourceRef ref = new ResourceRef();
        XmlReader in = XmlReader.open(new InputSource(new StringReader(
            "<resource-ref><res-ref-name>jdbc/db</res-ref-name><res-type>javax.sql.DataSource</res-type></resource-ref>")));
        ref.readXml(in);
        in.close();
        // With no res-sharing-scope element, the reference must default to shareable.
        assertTrue(ref.isShareable());
    }
}
