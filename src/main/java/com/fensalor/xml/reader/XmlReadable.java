package com.fensalor.xml.reader;

import java.io.IOException;

/**
 * Interface to read an object from XmlReader.
 */
public interface XmlReadable {
    /**
     * Read content from <code>XmlReader</code> reader.
     */
    void readXml(XmlReader reader) 
        throws ScanException, IOException;
}
