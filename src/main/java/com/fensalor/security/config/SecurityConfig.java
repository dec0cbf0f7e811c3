/*
 * Holds the realm configurations, keyed and sorted by realm name, plus a description and the
 * default realm name, and reads or writes them as a security-config document. Both constructors
 * and setDefaultRealm also push the default realm name to Security, so loading a configuration
 * changes that setting as a side effect. The no-argument constructor yields a single FileStore
 * realm named default.
 */
package com.fensalor.security.config;

import com.fensalor.security.Security;
import com.fensalor.util.Utils;
import com.fensalor.xml.parser.Resolver;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.IOException;
import java.util.SortedMap;

public class SecurityConfig {
    /**
     * The public identifier is mapped to a DTD bundled on the class path, so parsing resolves the
     * DTD locally.
     */
    static final String CONFIG_PUBLIC_ID = "-//Fensalor//DTD Fensalor Security Configuration 1.0//EN";
    static final String CONFIG_SYSTEM_ID = "http://www.vendor.example/dtds/security-config_1_0.dtd";
    static final String CONFIG_LOCAL_ID = "com/fensalor/security/config/security-config_1_0.dtd";
    private String description;
    private SortedMap<String,RealmConfig> realms = Utils.newSortedMap();
    private String defaultRealm;

    public SecurityConfig() {
        description = "One or more realms used by javaee security aware" +
            " applications";
        addRealm(new RealmConfig());
        defaultRealm="default";
        Security.setDefaultRealm(defaultRealm);
    }

    /**
     * The reader is closed even when parsing fails.
     */
    public SecurityConfig(File file) throws IOException,ScanException {
        Resolver resolver = new Resolver();
        resolver.registerCatalogEntry(CONFIG_PUBLIC_ID, CONFIG_LOCAL_ID,
            getClass().getClassLoader());
        XmlReader in = XmlReader.open(file, resolver);
        try {
            readXml(in);
        }
        finally {
            in.close();
        }
    }

    public String getDefaultRealm() {
        return this.defaultRealm;
    }

    /**
     * Security is updated before the field, and the realm's existence is not checked.
     */
    public void setDefaultRealm(String realmName) {
        Security.setDefaultRealm(realmName);
        this.defaultRealm = realmName;
    }

    public void readXml(XmlReader in) throws IOException, ScanException {
        in.takeStart(Tags.SECURITY_CONFIG);
        // The description is optional, and the realms element may hold zero or more realm
        // elements.
        description = in.peekLeaf(Tags.DESCRIPTION);
        in.takeStart(Tags.REALMS);
        while (in.atStart(Tags.REALM)) {
            // A realm with a name already read replaces the earlier one, since the map is keyed by
            // name.
            addRealm(new RealmConfig(in));
        }
        in.takeEnd(Tags.REALMS);
        defaultRealm = in.takeLeaf(Tags.DEFAULT_REALM);
        // The default realm must name a realm read above; otherwise parsing fails before Security
        // is updated.
        if(realms.get(defaultRealm)==null){
            throw new ScanException("Default Realm is "+defaultRealm+". "+
            "But this realm does not exist");
        }
        Security.setDefaultRealm(defaultRealm);
        in.takeEnd(Tags.SECURITY_CONFIG);
    }

    public void writeXml(XmlWriter out) throws IOException {
        out.writeDocType(Tags.SECURITY_CONFIG, CONFIG_PUBLIC_ID,
            CONFIG_SYSTEM_ID);
        out.writeln();
        out.writeStartTag(Tags.SECURITY_CONFIG);
        if (description != null) {
            out.writeTaggedText(Tags.DESCRIPTION, description);
        }
        out.writeStartTag(Tags.REALMS);
        // Realms are written in name order, as the sorted map iterates.
        for (RealmConfig realm : realms.values()) {
            realm.writeXml(out);
        }
        out.writeEndTag(Tags.REALMS);
        out.writeTaggedText(Tags.DEFAULT_REALM, defaultRealm);
        out.writeEndTag(Tags.SECURITY_CONFIG);
    }

    /**
     * Keyed by the realm's name at the time of adding, so renaming the RealmConfig later does not
     * move its entry.
     */
    public void addRealm(RealmConfig realm) {
        realms.put(realm.getRealmName(), realm);
    }

    public void delRealm(String realm) {
        // Removing the default realm leaves defaultRealm unchanged.
        realms.remove(realm);
    }

    public RealmConfig[] getRealmConfigs() {
        // Returns a new array in name order that holds the same RealmConfig objects as the map.
        RealmConfig[] realmConfigs = new RealmConfig[realms.size()];
        realms.values().toArray(realmConfigs);
        return realmConfigs;
    }
}
