package com.fensalor.xml.writer;

import java.io.IOException;

/**
 * An interface to control how an object implementing it is converted to xml
 * text.
 */
public interface XmlWritable
{
    /**
     * Serialize this object as XML text and write to the specified writer.
     */
    public void writeXml(XmlWriter out) throws IOException;
    
} // interface XmlWritable
