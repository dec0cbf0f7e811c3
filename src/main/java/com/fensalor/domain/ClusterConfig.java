/*
 * Holds one cluster's settings as a string-to-string attribute map with a separate name, seeds
 * defaults in the constructor, and writes them out as a CLUSTER element. Membership lives in the
 * Members attribute as one string joined with '&'. addMember, removeMember, containMember and
 * getClusterMembers all read or rewrite that string instead of keeping a list. ServerConfigParser
 * rebuilds instances by calling addAttribute for each parsed pair, which overwrites the defaults.
 */
package com.fensalor.domain;

import com.fensalor.util.Utils;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

public class ClusterConfig implements Serializable {
    private static final long serialVersionUID = -5601141973059600136L;
	private String name = null;
	private Map<String, String> attributes = Utils.newMap();

    public static final String CLUSTER = "Cluster";
    public static final String CLUSTER_NAME = "ClusterName";
    public static final String CLUSTER_LOADWEIGHT = "LoadWeigth";

    public static final String SESSION_DISTRIBUTABLE = "Distributable";
    public static final String SESSION_REPLICABLE = "Replicable";

    public static final String JNDI_CLUSTER = "JNDI.Cluster";

    public static final String JNDI_DISCOVERY = "JNDI.Discovery.Cluster";
    public static final String JNDI_DISCOVERY_ADDRESS = "GroupAddress";
    public static final String JNDI_DISCOVERY_PORT = "GroupPort";

    public static final String CLUSTER_MEMBERS = "Members";

    /**
     * Every key gets a default, so a fresh instance never returns null for these keys. Members
     * starts empty, and addMember and getClusterMembers rely on that because they call length and
     * split on the value without a null check.
     */
    public ClusterConfig() {
        // init clusterConfig
        addAttribute(CLUSTER_MEMBERS, "");
        addAttribute(CLUSTER, "false");
        addAttribute(CLUSTER_NAME, "FensalorCluster");
        addAttribute(CLUSTER_LOADWEIGHT, "100");
        addAttribute(SESSION_DISTRIBUTABLE, "false");
        addAttribute(SESSION_REPLICABLE, "false");
        addAttribute(JNDI_CLUSTER, "false");
        addAttribute(JNDI_DISCOVERY, "false");
        addAttribute(JNDI_DISCOVERY_ADDRESS, "233.0.0.2");
        addAttribute(JNDI_DISCOVERY_PORT, "1500");
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
        
    /**
     * put replaces any earlier value for the key, which is how parsed values override the
     * constructor defaults.
     */
    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /**
     * Returns null for an unknown key, or when setAttributes has replaced the map with null.
     */
    public String getAttribute(String name) {
        String value = null;
        if (attributes != null) {
            value = attributes.get(name);
        }
        return value;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * The map passed in is stored as is and not copied. It also replaces the defaults, so a map
     * without Members breaks the member methods.
     */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * Example: with Members "a", addMember("b") stores "a&b", and with Members empty it stores
     * just "b". Duplicates are not checked, and a target containing '&' would later split into
     * separate members.
     */
    public void addMember(String target) {
        String members = getAttribute(CLUSTER_MEMBERS);
        if (members.length() > 0) {
            members = members + "&" + target;
        } else {
            members = target;
        }
        addAttribute(CLUSTER_MEMBERS, members);
    }

    /**
     * Rebuilds the string from every member except target, so all copies of target are dropped.
     * Example: "a&b&a" minus "a" first builds "b&".
     */
    public void removeMember(String target) {
        StringBuffer sb = new StringBuffer();
        for (String server : getClusterMembers()) {
            if (!server.equals(target)) {
                sb.append(server).append("&");
            }
        }

        // Each kept member is followed by '&', so the last character is cut, turning "b&" into
        // "b". The length check covers the case where nothing was kept, which leaves Members
        // empty.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '&') {
            sb.delete(sb.length() - 1, sb.length());
        }

        addAttribute(CLUSTER_MEMBERS, sb.toString());
    }

    /**
     * Matches exactly with equals, so case and surrounding spaces matter.
     */
    public boolean containMember(String target) {
        boolean exist = false;
        for (String server : getClusterMembers()) {
            if (server.equals(target)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * For an empty Members value, split returns one empty string instead of an empty array, so
     * callers see a single "" entry.
     */
    public String[] getClusterMembers() {
        String members = getAttribute(CLUSTER_MEMBERS);
        return members.split("&");
    }

	public void writeXml(XmlWriter out) throws IOException {
		out.writeStartTag("CLUSTER");
		out.writeAttribute("NAME", this.name);
		
		// Names are paired with values by walking two separate views of the same map. This pairing
		// holds only because the key and value views of an unchanged map iterate in the same
		// order.
		Iterator names = this.attributes.keySet().iterator();
		Iterator values = this.attributes.values().iterator();
		while (names.hasNext() && values.hasNext()) {
			out.writeStartTag("ATTRIBUTE");
			out.writeAttribute("NAME", (String) names.next());
			out.writeAttribute("VALUE", (String) values.next());
			out.writeEndTag("ATTRIBUTE");
		}
		
		out.writeEndTag("CLUSTER");
	}
}
