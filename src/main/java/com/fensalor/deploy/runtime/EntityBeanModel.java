/*
 * Models an entity bean from its deployment descriptor and its runtime configuration. readXml
 * reads the persistence type, key class, reentrancy, CMP version, abstract schema name, cmp-field
 * names and primary key field in document order, between the inherited readXml_1 and readXml_2
 * steps. readConfig reads an optional cmp-mapping element holding the table, the auto flags, field
 * map, finders and load units. writeConfig writes that element back only for container-managed
 * beans. The abstract schema is not read here but is set through setAbstractSchema.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.List;

/**
 * An entity bean, with bean or container managed persistence. The table mapping of a CMP bean
 * comes from the cmp-mapping element of its configuration.
 */
public class EntityBeanModel extends EJBModel {
    private boolean cmp;
    private boolean cmp20;
    private String primaryKeyClass;
    private boolean reentrant;
    private String abstractSchemaName;
    private String[] cmpFields = new String[0];
    private String primaryKeyField;
    private EJBQuery[] queries = new EJBQuery[0];

    // configuration
    private String tableName;
    private boolean autoCreateTable;
    private boolean autoDropTable;
    private boolean autoGenerateKey;
    private String isModifiedMethodName;
    private FieldMap fieldMap = new FieldMap();
    private FinderConfig[] finders = new FinderConfig[0];
    private LoadUnit[] loadUnits = new LoadUnit[0];

    private AbstractSchema abstractSchema;

    public EntityBeanModel(EJBModule module) {
        super(module);
    }

    public String getJ2eeType() {
        return "EntityBean";
    }

    public String getType() {
        return "Entity";
    }

    public boolean isCMP() {
        return cmp;
    }

    public boolean isCMP20() {
        // cmp20 is computed even for bean-managed beans, so both flags must hold; a BMP bean in a
        // version 2 module still answers false.
        return cmp && cmp20;
    }

    public boolean isLocal() {
        // Local when the inherited localHome has been set.
        return localHome != null;
    }

    public boolean isReentrant() {
        return reentrant;
    }

    public String getPrimaryKeyClass() {
        return primaryKeyClass;
    }

    public String getPrimaryKeyField() {
        return primaryKeyField;
    }

    public String getAbstractSchemaName() {
        return abstractSchemaName;
    }

    public String[] getCMPFields() {
        return cmpFields;
    }

    public EJBQuery[] getQueries() {
        return queries;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean getAutoCreateTable() {
        return autoCreateTable;
    }

    public boolean getAutoDropTable() {
        return autoDropTable;
    }

    public boolean getAutoGenerateKey() {
        return autoGenerateKey;
    }

    public String getIsModifiedMethodName() {
        return isModifiedMethodName;
    }

    public FieldMap getFieldMap() {
        return fieldMap;
    }

    public FinderConfig[] getFinders() {
        return finders;
    }

    public LoadUnit[] getLoadUnits() {
        return loadUnits;
    }

    public AbstractSchema getAbstractSchema() {
        return abstractSchema;
    }

    public void setAbstractSchema(AbstractSchema schema) {
        this.abstractSchema = schema;
    }

    /** Generated class holding the persistent state of a CMP 2.x bean. */
    public String getCMPStateImpl() {
        // Any non-word character of the bean name becomes an underscore: ejb class com.x.FooBean
        // with name "My-Bean" gives com.x.FooBean_My_Bean_CMPStateImpl.
        return getEjbClass().getName() + "_" + getName().replaceAll("\\W", "_") + "_CMPStateImpl";
    }

    /** Generated primary key class of a compound key. */
    public String getPrimaryKeyImpl() {
        return getEjbClass().getName() + "_" + getName().replaceAll("\\W", "_") + "_PrimaryKeyImpl";
    }

    public void readXml(XmlReader in) throws IOException, ScanException {
        readXml_1(in);
        // The value must be Container or Bean, case ignored; anything else throws ScanException at
        // the reader's location.
        String persistence = in.takeLeaf("persistence-type");
        if (persistence.equalsIgnoreCase("Container"))
            cmp = true;
        else if (!persistence.equalsIgnoreCase("Bean"))
            throw new ScanException("Invalid persistence-type: " + persistence, in.getLocator());
        primaryKeyClass = in.takeLeaf("prim-key-class");
        // Only the text "true", in any case, makes the bean reentrant; every other value means
        // false.
        reentrant = in.takeLeaf("reentrant").equalsIgnoreCase("true");
        String version = in.peekLeaf("cmp-version");
        // An explicit cmp-version decides by its first character, so "1.x" gives false and "2.x"
        // true; without one, a module major version of 2 or more means CMP 2.x.
        cmp20 = (version != null) ? version.startsWith("2") : getMajorVersion() >= 2;
        abstractSchemaName = in.peekLeaf("abstract-schema-name");
        List<String> fields = Utils.newList();
        // Each cmp-field has its description skipped and its field-name collected in document
        // order; with no cmp-field elements the array stays empty.
        while (in.atStart("cmp-field")) {
            in.takeStart("cmp-field");
            Descriptor.skipDescription(in);
            fields.add(in.takeLeaf("field-name"));
            in.takeEnd("cmp-field");
        }
        cmpFields = fields.toArray(new String[fields.size()]);
        primaryKeyField = in.peekLeaf("primkey-field");
        readXml_2(in);
    }

    @Override
    protected boolean readOtherXml(XmlReader in, String tag) throws IOException, ScanException {
        if (!tag.equals("query"))
            return false;
        // Returns true only for a query element, which is read into a new EJBQuery appended to
        // queries; any other tag returns false and is left unread.
        queries = Utils.addToList(queries, new EJBQuery(in));
        return true;
    }

    public void readConfig(XmlReader in) throws IOException, ScanException {
        readConfig_1(in);
        // When cmp-mapping is absent every mapping field keeps its default: null table and
        // is-modified names, false flags, empty field map and no finders or load units.
        if (in.atStart("cmp-mapping")) {
            in.takeStart("cmp-mapping");
            tableName = in.peekAttribute("table-name");
            // The attributes are read right after the start tag, before any child element; a
            // missing flag attribute parses to false.
            autoCreateTable = Boolean.parseBoolean(in.peekAttribute("auto-create-table"));
            autoDropTable = Boolean.parseBoolean(in.peekAttribute("auto-drop-table"));
            autoGenerateKey = Boolean.parseBoolean(in.peekAttribute("auto-generate-key"));
            isModifiedMethodName = in.peekAttribute("is-modified-method");
            fieldMap.readConfig(in);
            // The children must come in this order, field-map entries, then finders, then load
            // units; an element out of this order is not taken by these loops.
            while (in.atStart("finder"))
                finders = Utils.addToList(finders, new FinderConfig(in));
            while (in.atStart("load-unit"))
                loadUnits = Utils.addToList(loadUnits, new LoadUnit(in));
            in.takeEnd("cmp-mapping");
        }
        readConfig_2(in);
    }

    public void writeConfig(XmlWriter out) throws IOException {
        out.writeStartTag("entity");
        writeConfig_1(out);
        // Only CMP beans get a cmp-mapping element, so a mapping read for a bean-managed bean is
        // not written back.
        if (cmp) {
            out.writeStartTag("cmp-mapping");
            // table-name and is-modified-method are written only when set, while the three flags
            // are always written, so reading the output restores the same values.
            if (tableName != null)
                out.writeAttribute("table-name", tableName);
            out.writeAttribute("auto-create-table", String.valueOf(autoCreateTable));
            out.writeAttribute("auto-drop-table", String.valueOf(autoDropTable));
            out.writeAttribute("auto-generate-key", String.valueOf(autoGenerateKey));
            if (isModifiedMethodName != null)
                out.writeAttribute("is-modified-method", isModifiedMethodName);
            fieldMap.writeConfig(out);
            for (FinderConfig finder : finders)
                finder.writeConfig(out);
            for (LoadUnit unit : loadUnits)
                unit.writeConfig(out);
            out.writeEndTag("cmp-mapping");
        }
        writeConfig_2(out);
        out.writeEndTag("entity");
    }
}
