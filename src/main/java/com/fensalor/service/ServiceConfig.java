/*
 * Holds one service entry while it is read: setters and the add methods fill it, and the getters
 * hand out the live lists and maps rather than copies, so changes made by callers show here. The
 * document URL is fixed at construction and has no setter.
 */
package com.fensalor.service;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

/**
 * One SERVICE entry of a service configuration document. Argument types and values are kept in
 * two lists of the same length; attributes keep the order in which they were added.
 */
public class ServiceConfig {
    private URL documentURL;
    private String className;
    private String classPath;
    private String name;
    private String description;
    private ObjectName objectName;
    private List<String> argumentTypes = new ArrayList<String>();
    private List<Object> argumentValues = new ArrayList<Object>();
    /**
     * Re-adding an existing name replaces its value but keeps its first position.
     */
    private Map<String, String> attributes = new LinkedHashMap<String, String>();
    /**
     * No order is kept here, and values may be of any type.
     */
    private Map<String, Object> defaultAttributes = new HashMap<String, Object>();

    public ServiceConfig(URL documentURL) {
        this.documentURL = documentURL;
    }

    public URL getDocumentURL() {
        return documentURL;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassPath() {
        return classPath;
    }

    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public void setObjectName(ObjectName objectName) {
        this.objectName = objectName;
    }

    /**
     * Both lists grow together, so index i of the types matches index i of the values; adding
     * through the returned lists alone would break that pairing.
     */
    public void addArgument(String type, Object value) {
        argumentTypes.add(type);
        argumentValues.add(value);
    }

    public List<String> getArgumentTypes() {
        return argumentTypes;
    }

    public List<Object> getArgumentValues() {
        return argumentValues;
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Checks the key only, so a name added with a null value still counts as present.
     */
    public boolean attributeExist(String name) {
        return attributes.containsKey(name);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public void addDefaultAttribute(String name, Object value) {
        defaultAttributes.put(name, value);
    }

    /**
     * Returns null both for an unknown name and for a name stored with null.
     */
    public Object getDefaultAttribute(String name) {
        return defaultAttributes.get(name);
    }
}
