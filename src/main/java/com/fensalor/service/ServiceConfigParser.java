/*
 * Reads a CONFIG document from a URL into a list of ServiceConfig objects, one for each SERVICE
 * element, in document order. XmlReader is used as a pull reader: atStart checks the next element,
 * takeStart consumes it and takeEnd closes it. Within a SERVICE, the ARG elements are read before
 * the ATTRIBUTE elements.
 */
package com.fensalor.service;

import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.xml.sax.InputSource;

public class ServiceConfigParser {
   
    public List<ServiceConfig> parse(URL source) 
            throws ScanException, IOException {
        List<ServiceConfig> serviceList = Utils.newList();
        XmlReader in = XmlReader.open(new InputSource(source.toString()));
        in.takeStart("CONFIG");
        while(in.atStart("SERVICE")) {
            // Each config records the URL it came from.
            ServiceConfig config = new ServiceConfig(source);
            in.takeStart("SERVICE");
            config.setClassName(in.takeAttribute("CLASS"));
            config.setClassPath(in.peekAttribute("CLASSPATH"));
            config.setName(in.peekAttribute("NAME"));
            config.setDescription(in.peekAttribute("DESCRIPTION"));
            while(in.atStart("ARG")) {
                String type, value;
                // Takes whichever element atStart just matched, so the element name is not
                // repeated here.
                in.takeStart();
                type = in.takeAttribute("TYPE");
                value = in.takeAttribute("VALUE");          
                config.addArgument(type, value);                
                in.takeEnd();
            }
            while(in.atStart("ATTRIBUTE")) {
                String name, value;
                in.takeStart();
                name = in.takeAttribute("NAME");
                value = in.takeAttribute("VALUE"); 
                config.addAttribute(name, value);
                in.takeEnd();
            }
            // The config is added only after its SERVICE element has been read to the end. Any
            // ScanException ends the whole parse, and no partial list is returned.
            in.takeEnd("SERVICE"); 
            serviceList.add(config);
        }
        // The document must end right after the last SERVICE element.
        in.takeEnd("CONFIG");
        in.close();
        return serviceList;
    }
}
