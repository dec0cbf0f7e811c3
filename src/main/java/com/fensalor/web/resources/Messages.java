/*
 * Loads a message catalog from an XML file beside the runtime class on the class path and serves
 * its key/value pairs as a ResourceBundle. The constructor fills the map that handleGetObject and
 * getKeys read. Run as a program, it instead copies a template into Java source, expanding a
 * marker into one string constant per catalog key, and skips the work when the output is already
 * newer than both inputs.
 */
package com.fensalor.web.resources;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class Messages extends ResourceBundle {
    /**
     * Filled once by the constructor and only read afterwards; keys are the message key
     * attributes, and a repeated key keeps the last value read.
     */
    private Map<String,String> messages = new HashMap<String,String>();

    public Messages() {
	try {
	    // Built from the runtime class, so each subclass reads its own file: Messages_zh resolves
	    // to com/fensalor/web/resources/Messages_zh.xml.
	    String name = getClass().getName().replace('.', '/') + ".xml";
	    URL resource = getClass().getClassLoader().getResource(name);
	    assert resource != null;
	    XmlReader in = XmlReader.open(resource, null);
	    in.takeStart("catalog");
	    while (in.atStart("message")) {
		in.takeStart("message");
		String key = in.takeAttribute("key");
		String trim = in.peekAttribute("trim");
		String value;
		// An absent trim attribute or the value "true" selects takeChars(0); any other value
		// selects takeChars(2).
		if (trim != null && !trim.equals("true"))
		    value = in.takeChars(2);
		else
		    value = in.takeChars(0);
		messages.put(key, value);
		in.takeEnd("message");
	    }
	    in.takeEnd("catalog");
	    in.close();
	} 
	catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Returns null for unknown keys, which lets ResourceBundle fall back to parent bundles.
     */
    public Object handleGetObject(String key) {
	return messages.get(key);
    }

    public Enumeration<String> getKeys() {
	return Collections.enumeration(messages.keySet());
    }

    /**
     * Must run from the source directory because all three file names are relative to the working
     * directory.
     */
    public static void main(String[] args) throws Exception {
	File inFile = new File("Resources.in");
	File outFile = new File("Resources.java");
 	File xmlFile = new File("Messages.xml");

	if (!inFile.exists() || !xmlFile.exists()) {
	    System.out.println("Please go to source directory to execute this class.");
	    return;
	}
		
	// Example: if Messages.xml was edited after Resources.java was last written, the second time
	// check fails and the file is regenerated.
	if (outFile.exists() 
	    && outFile.lastModified() > inFile.lastModified()
	    && outFile.lastModified() > xmlFile.lastModified()) {
	    System.out.println("up-to-date");
	    return;
	}

        FileInputStream in = new FileInputStream(inFile);
	FileOutputStream out = new FileOutputStream(outFile);
	try {
	    int c;
	    while ((c = in.read()) != -1) {
		// Only the two-byte marker "#$" is replaced; any other byte after '#' is written back
		// together with the '#'.
		if (c == '#') {
		    if ((c = in.read()) == '$') {
			writeMessageKeys(out, xmlFile);
		    }
		    else {
			out.write('#');
			out.write(c);
		    }
		}
		else {
		    out.write(c);
		}
	    }
	}
	finally {
	    in.close();
	    out.close();
	}
    }

    /**
     * Emits one declaration per message, e.g. key CGI_ERROR gives `public static final String
     * CGI_ERROR = "CGI_ERROR";`, so each constant's value equals its name and can be passed
     * straight to the bundle lookup.
     */
    private static void writeMessageKeys(OutputStream out, File xmlFile)
	    throws IOException, ScanException {
	XmlReader in = XmlReader.open(xmlFile, null);
	in.takeStart("catalog");
	while (in.atStart("message")) {
	    in.takeStart("message");
	    String key = in.takeAttribute("key");
	    // The message text is read and thrown away so the reader reaches the closing message tag.
	    in.takeChars(0);
	    in.takeEnd("message");
	    String line = "    public static final String " + key +
		" = \"" + key + "\";\n";
	    out.write(line.getBytes());
	}
	in.takeEnd("catalog");
	in.close();
    }
}
