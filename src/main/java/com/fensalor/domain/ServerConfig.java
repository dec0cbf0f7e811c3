/*
 * Describes one server with a name, started and admin flags, and a string attribute map that is
 * created on first use. getJMXServiceURL builds a JMX IIOP connector URL from the Address and Port
 * attributes. writeXml writes a SERVER element in the NAME and ATTRIBUTE layout that
 * ServerConfigParser reads. Only the name and attributes are written, so neither flag survives a
 * round trip through the file.
 */
package com.fensalor.domain;

import com.fensalor.util.Utils;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

public final class ServerConfig implements Serializable {

    private static final long serialVersionUID = -4201141979041100122L;
    private String name;
    /**
     * Neither the parser nor writeXml touches this flag, so only setStarted changes it.
     */
    private boolean started = false;
    private boolean adminRole = false;
    /**
     * Stays null until addAttribute or setAttributes runs, so getAttributes and the XML writer may
     * meet null.
     */
    private Map<String, String> attributes;
    public static final String NAME = "Name"; //NOI18N
    public static final String ADDRESS = "Address";
    public static final String PORT = "Port";
    public static final String USER = "User"; //NOI18N
    public static final String PASSWORD = "Password"; //NOI18N

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addAttribute(String name, String value) {
        if (attributes == null) {
            attributes = Utils.newMap();
        }

        attributes.put(name, value);
    }

    public String getAttribute(String name) {
        String value = null;
        if (attributes != null) {
            value = attributes.get(name);
        }

        return value;
    }

    public String getJMXServiceURL() {
        // Needs both Address and Port. A missing or non-numeric Port makes Integer.valueOf throw
        // NumberFormatException.
        return getJMXServiceURL(getAttribute(ADDRESS), Integer.valueOf(getAttribute(PORT)).intValue());
    }

    public boolean isAdminRole() {
        return adminRole;
    }

    public void setAdminRole(boolean role) {
        adminRole = role;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public void writeXml(XmlWriter out) throws IOException {
        // An admin-role server writes nothing at all, not even an empty SERVER element.
        if (adminRole) {
            return;
        }
        out.writeStartTag("SERVER");
        out.writeAttribute("NAME", name);

        // No attributes are written if none was ever added, because the map is only
        // created by addAttribute or setAttributes.
        if (attributes != null) {
            Iterator names = attributes.keySet().iterator();
            Iterator values = attributes.values().iterator();
            // Relies on the key and value views of the same unchanged map iterating in matching
            // order.
            while (names.hasNext() && values.hasNext()) {
                out.writeStartTag("ATTRIBUTE");
                out.writeAttribute("NAME", (String) names.next());
                out.writeAttribute("VALUE", (String) values.next());
                out.writeEndTag("ATTRIBUTE");
            }
        }

        out.writeEndTag("SERVER");
    }

    public static String getJMXServiceURL(String host, int port) {
        StringBuffer sb = new StringBuffer();
        sb.append("service:jmx");
        sb.append(":");
        sb.append("iiop");
        sb.append(":");
        sb.append("///jndi/corbaname::1.2");
        sb.append("@");
        sb.append(host);
        sb.append(":");
        sb.append(port);
        sb.append("#");
        sb.append("jmx/rmi/RMIConnectorServer");
        return sb.toString();
    }

   public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

}
