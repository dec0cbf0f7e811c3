package com.fensalor.tools.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.dom4j.Element;

/**
 * domain manage utility.
 */
public class DomainUtil {
    /**
     * get application server pid.
     */
    public static int getPid(String aasHome, String domainName) throws IOException {
        File pidf = new File(String.format("%s/domains/%s/bin/pid", aasHome, domainName));
        if (pidf.exists()) {
            BufferedReader reader = new BufferedReader(new FileReader(pidf));
            String pid = reader.readLine();
            if (pid != null) {
                reader.close();
                return Integer.parseInt(pid);
            }
        }
        return -1;
    }

    /**
     * get application server fensalor-port.
     */
    public static int getFensalorPort(String aasHome, String domainName) throws IOException {
        String confFile = String.format("%s/domains/%s/config/fensalor.conf", aasHome, domainName);
        try {
            Element attr = (Element) XmlUtil.read(new File(confFile))
                    .selectSingleNode("//*[@CLASS='com.fensalor.net.Muxer']/ATTRIBUTE[@NAME='Port']");
            String domainPort = attr.attributeValue("VALUE");
            return Integer.parseInt(domainPort);
        } catch (Exception e) {
            // no actived
            return -1;
        }
    }
}
