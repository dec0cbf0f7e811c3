package com.fensalor.tools.domain;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.jdbc.DataSourceConfig;
import com.fensalor.util.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * A domain of domains.xml, or one being created from a template, with its server settings,
 * data sources and applications.
 */
public class DomainConfig {
    private String name;
    // relative to the home when read from domains.xml
    private String root;
    // 1: a default template, 2: a template file given by the user
    private int type;
    private String template;
    private ServerConfig server;
    /**
     * Both lists start empty, so the add methods work on a fresh config.
     */
    private List<DataSourceConfig> datasources = Utils.newList();
    private List<J2EEApplication> applications = Utils.newList();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public ServerConfig getServer() {
        return server;
    }

    public void setServer(ServerConfig server) {
        this.server = server;
    }

    /**
     * The list itself, so callers may remove entries from it.
     */
    public List<DataSourceConfig> getDatasources() {
        return datasources;
    }

    public void setDatasources(DataSourceConfig[] datasources) {
        this.datasources = Utils.newList();
        // Copies the array into a new list, so later changes to the array do not reach this
        // config. A null array throws NullPointerException.
        this.datasources.addAll(Arrays.asList(datasources));
    }

    public void addDataSource(DataSourceConfig ds) {
        datasources.add(ds);
    }

    public List<J2EEApplication> getApplications() {
        return applications;
    }

    public void setApplications(List<J2EEApplication> applications) {
        // Unlike setDatasources, the caller's list itself is kept, so addJ2EEApplication adds to
        // that list.
        this.applications = applications;
    }

    public void addJ2EEApplication(J2EEApplication app) {
        applications.add(app);
    }
}
