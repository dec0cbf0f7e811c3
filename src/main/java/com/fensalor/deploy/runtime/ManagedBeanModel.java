package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;

/**
 * A managed bean (@ManagedBean); it is only discovered from annotations and has no descriptor
 * element or configuration of its own.
 */
public class ManagedBeanModel extends EJBModel {
    public ManagedBeanModel(EJBModule module) {
        super(module);
    }

    public String getJ2eeType() {
        return "ManagedBean";
    }

    public String getType() {
        return "ManagedBean";
    }

    @Override
    public boolean isLocalBean() {
        // Always true, whatever was read from annotations.
        return true;
    }

    public void readXml(XmlReader in) throws IOException, ScanException {
        // The two common reading halves run back to back, since no element of this bean type sits
        // between them.
        readXml_1(in);
        readXml_2(in);
    }

    public void readConfig(XmlReader in) throws IOException, ScanException {
        // The same holds for the configuration, which has nothing of its own to read.
        readConfig_1(in);
        readConfig_2(in);
    }

    /** Nothing is written: the EJB configuration has no element for managed beans. */
    public void writeConfig(XmlWriter out) throws IOException {
    }
}
