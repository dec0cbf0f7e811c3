/*
 * Parses an ejb-relation element into two roles, then reads and writes the matching
 * relationship-mapping configuration, which adds an optional join table and the foreign key column
 * maps of each role. The first role read becomes the source and the second the sink; roles compare
 * themselves by identity against these fields to tell which side they are. needJoins decides from
 * multiplicities and configuration whether a join table is used, and joinInfo is only held here
 * once it is supplied through setJoinInfo.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.ejb.persistence.CMRJoin;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;

/**
 * An ejb-relation between two CMP 2.x entity beans. A many-to-many relation, or one with a
 * configured join table, is kept in a join table.
 */
public class EJBRelation {
    private String name;
    private EJBRelationRole source;
    private EJBRelationRole sink;
    private String joinTableName;
    private boolean autoCreateJoinTable;
    private boolean autoDropJoinTable;
    private CMRJoin joinInfo;

    public EJBRelation(EJBModule module, XmlReader in) throws IOException, ScanException {
        in.takeStart("ejb-relation");
        Descriptor.skipDescription(in);
        // The relation name is optional; when it is absent, name stays null and writeConfig writes
        // nothing for this relation.
        name = in.peekLeaf("ejb-relation-name");
        // The constructor order fixes the roles: the first ejb-relationship-role in the document
        // is the source and the second the sink.
        source = new EJBRelationRole(this, module, in);
        sink = new EJBRelationRole(this, module, in);
        in.takeEnd("ejb-relation");
    }

    public String getName() {
        return name;
    }

    public EJBRelationRole getSource() {
        return source;
    }

    public EJBRelationRole getSink() {
        return sink;
    }

    public String getJoinTableName() {
        return joinTableName;
    }

    public boolean getAutoCreateJoinTable() {
        return autoCreateJoinTable;
    }

    public boolean getAutoDropJoinTable() {
        return autoDropJoinTable;
    }

    /**
     * A join table is used for many-to-many, or whenever one is configured: One-to-Many without
     * join-table gives false, Many-to-Many gives true, and One-to-One with a join-table gives
     * true.
     */
    public boolean needJoins() {
        return (source.isMany() && sink.isMany()) || joinTableName != null;
    }

    public CMRJoin getJoinInfo() {
        return joinInfo;
    }

    public void setJoinInfo(CMRJoin joinInfo) {
        this.joinInfo = joinInfo;
    }

    /**
     * Reads the rest of a relationship-mapping element (after ejb-relation-name): an optional
     * join-table and the foreign key columns of the source and sink roles.
     */
    public void readConfig(XmlReader in) throws IOException, ScanException {
        if (in.atStart("join-table")) {
            in.takeStart("join-table");
            // The table name is required, while the two flags are optional; a missing flag is read
            // as null, which Boolean.parseBoolean turns into false.
            joinTableName = in.takeAttribute("table-name");
            autoCreateJoinTable = Boolean.parseBoolean(in.peekAttribute("auto-create-table"));
            autoDropJoinTable = Boolean.parseBoolean(in.peekAttribute("auto-drop-table"));
            in.takeEnd("join-table");
        }
        // The sections must appear in the order join-table, source-mapping, sink-mapping; each
        // mapping fills the FieldMap of its role.
        if (in.atStart("source-mapping")) {
            in.takeStart("source-mapping");
            source.getCMRFieldMap().readConfig(in);
            in.takeEnd("source-mapping");
        }
        if (in.atStart("sink-mapping")) {
            in.takeStart("sink-mapping");
            sink.getCMRFieldMap().readConfig(in);
            in.takeEnd("sink-mapping");
        }
    }

    public void writeConfig(XmlWriter out) throws IOException {
        // Nothing is written when there is no name, or when there is no join table and both field
        // maps are empty, so unconfigured relations leave no element.
        if (name == null || (joinTableName == null && !source.hasCMRFieldMapping() && !sink.hasCMRFieldMapping()))
            return;
        out.writeStartTag("relationship-mapping");
        out.writeTaggedText("ejb-relation-name", name);
        if (joinTableName != null) {
            out.writeStartTag("join-table");
            out.writeAttribute("table-name", joinTableName);
            // Both flags are always written, even when false, so readConfig reads the same values
            // back.
            out.writeAttribute("auto-create-table", String.valueOf(autoCreateJoinTable));
            out.writeAttribute("auto-drop-table", String.valueOf(autoDropJoinTable));
            out.writeEndTag("join-table");
        }
        if (source.hasCMRFieldMapping()) {
            out.writeStartTag("source-mapping");
            source.getCMRFieldMap().writeConfig(out);
            out.writeEndTag("source-mapping");
        }
        if (sink.hasCMRFieldMapping()) {
            out.writeStartTag("sink-mapping");
            sink.getCMRFieldMap().writeConfig(out);
            out.writeEndTag("sink-mapping");
        }
        out.writeEndTag("relationship-mapping");
    }
}
