package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

public class AdminObject {

    // The fully-qualified Java name of the "Administered Object" interface
    private String interfaceName;

    // The fully-qualified Java name of the "Administered Object" class.
    private String className;

    // List of name/value pair properties.
    private ConfigProperties configProperties = new ConfigProperties();

    public AdminObject() {
    }

    public AdminObject(XmlReader in) throws IOException, ScanException {
	readXml(in);
    }

    public String getInterfaceName() {
	return interfaceName;
    }

    public String getClassName() {
	return className;
    }

    public ConfigProperties getConfigProperties() {
	return configProperties;
    }

    /**
     * Reads the child elements in a fixed order: the interface, then the class, then the config
     * properties. The same instance can be reused; each read overwrites the two names and adds to
     * the existing properties.
     */
    public void 
    readXml(XmlReader in) throws IOException, ScanException {
	in.takeStart("adminobject");
	interfaceName = in.takeLeaf("adminobject-interface");
	className = in.takeLeaf("adminobject-class");
	configProperties.readXml(in);
	in.takeEnd("adminobject");
    }
}
