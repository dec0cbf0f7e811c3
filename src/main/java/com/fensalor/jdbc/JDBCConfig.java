/*
 * Keeps DataSourceConfig entries keyed by name and reads and writes them as a "datasources" XML
 * document. The File constructor registers the public DTD id against a classpath copy, opens the
 * file and parses every datasource child. writeXml writes the doctype and each entry in turn.
 */
package com.fensalor.jdbc;

import com.fensalor.util.Utils;
import com.fensalor.xml.parser.Resolver;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class JDBCConfig {
	private Map<String, DataSourceConfig> dataSources = Utils.newMap();

	static final String CONFIG_PUBLIC_ID = "-//Fensalor//DTD Fensalor Data Source Configuration 1.0//EN";

	static final String CONFIG_SYSTEM_ID = "http://vendor.example/dtds/datasources_1_0.dtd";
	
	/**
	 * Classpath location the resolver uses for the DTD instead of the system id.
	 */
	static final String CONFIG_LOCAL_ID = "com/fensalor/jdbc/datasources_1_0.dtd";

	public JDBCConfig() {
	}

	public JDBCConfig(File file) throws IOException, ScanException {
		Resolver resolver = new Resolver();
		resolver.registerCatalogEntry(CONFIG_PUBLIC_ID, CONFIG_LOCAL_ID, getClass().getClassLoader());
		
		// The finally block closes the reader even when parsing throws.
		XmlReader in = XmlReader.open(file, resolver);
		try {
			readXml(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Returns a new array, so changing it does not affect the map.
	 */
	public DataSourceConfig[] getDataSources() {
		DataSourceConfig[] retval = new DataSourceConfig[dataSources.size()];
		dataSources.values().toArray(retval);
		return retval;
	}

	public DataSourceConfig getDataSource(String name) {
		return dataSources.get(name);
	}

	/**
	 * Keyed by getName(): a config with an existing name replaces the earlier one, so in readXml a
	 * later duplicate wins.
	 */
	public void addDataSource(DataSourceConfig dataSource) {
		dataSources.put(dataSource.getName(), dataSource);
	}

	public void removeDataSource(String name) {
		dataSources.remove(name);
	}

	/**
	 * Reads datasource children until something else appears; the matching end tag is then
	 * required.
	 */
	public void readXml(XmlReader in) throws IOException, ScanException {
		in.takeStart("datasources");
		while (in.atStart("datasource")) {
			addDataSource(new DataSourceConfig(in));
		}
		in.takeEnd("datasources");
	}

	public void writeXml(XmlWriter out) throws IOException {
		out.writeDocType("datasources", CONFIG_PUBLIC_ID, CONFIG_SYSTEM_ID);
		out.writeln();
		out.writeStartTag("datasources");
		for (DataSourceConfig dataSource : dataSources.values()) {
			dataSource.writeXml(out);
		}
		out.writeEndTag("datasources");
	}
}
