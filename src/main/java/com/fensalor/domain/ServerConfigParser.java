/*
 * Reads a CONFIG document that holds a SERVERS section followed by a CLUSTERS section. Each SERVER
 * or CLUSTER element becomes a config object, and its NAME and ATTRIBUTE children become the
 * object's name and attribute entries. The getters return the same lists that parse fills.
 */
package com.fensalor.domain;

import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.xml.sax.InputSource;

public class ServerConfigParser {
    private List<ServerConfig> serverList = Utils.newList();
    private List<ClusterConfig> clusterList = Utils.newList();

	/**
	 * Both sections are taken in a fixed order without checking first, so each must be present,
	 * even if empty. Calling parse again appends to the existing lists instead of replacing them.
	 */
	public void parse(URL url) throws ScanException, IOException {
		ServerConfig server = null;
		ClusterConfig cluster = null;
		XmlReader in = XmlReader.open(new InputSource(url.toString()));
		in.takeStart("CONFIG");
		in.takeStart("SERVERS");
		while (in.atStart("SERVER")) {
			in.takeStart("SERVER");
			server = new ServerConfig();
			server.setName(in.takeAttribute("NAME"));
			while (in.atStart("ATTRIBUTE")) {
				// The ATTRIBUTE start tag is taken without a name because atStart has already
				// confirmed it.
				in.takeStart();
				String name = in.takeAttribute("NAME");
				String value = in.takeAttribute("VALUE");
				server.addAttribute(name, value);
				in.takeEnd();
			}
			serverList.add(server);
			server = null;
			in.takeEnd("SERVER");
		}
		in.takeEnd("SERVERS");

                // cluster
		in.takeStart("CLUSTERS");
		while (in.atStart("CLUSTER")) {
			in.takeStart("CLUSTER");
			// A new ClusterConfig already holds default attributes, so parsed entries override
			// them and keys not listed in the file keep their defaults.
			cluster = new ClusterConfig();
			cluster.setName(in.takeAttribute("NAME"));
			while (in.atStart("ATTRIBUTE")) {
				in.takeStart();
				String name = in.takeAttribute("NAME");
				String value = in.takeAttribute("VALUE");
				cluster.addAttribute(name, value);
				in.takeEnd();
			}
			clusterList.add(cluster);
			cluster = null;
			in.takeEnd("CLUSTER");
		}
		in.takeEnd("CLUSTERS");
		in.takeEnd("CONFIG");
           
        in.close();
	}

    public List<ClusterConfig> getClusterList() {
        return clusterList;
    }

    public List<ServerConfig> getServerList() {
        return serverList;
    }

}
