/*
 * Reads one ejb-relationship-role element in its fixed child order and resolves its
 * relationship-role-source to an entity bean that the module must already hold. It keeps a link to
 * its relation, so it can tell by identity whether it is the source and find the opposite role.
 * Its field map starts empty and is filled later by the relation's readConfig, and its CMRField is
 * supplied from outside through setCMRField.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.ejb.persistence.CMRField;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

/**
 * One ejb-relationship-role of a relation: the entity bean it starts from, its multiplicity and
 * its optional CMR field. The field map configures the foreign key columns that refer to the
 * primary key fields of this role's bean.
 */
public class EJBRelationRole {
    private final EJBRelation relation;
    private String roleName;
    private boolean many;
    private boolean cascadeDelete;
    private EntityBeanModel sourceEJB;
    private String cmrFieldName;
    private String cmrFieldType;
    private FieldMap cmrFieldMap = new FieldMap();
    private CMRField cmrField;

    /**
     * EJBRelation calls this before its own source and sink fields are set, so isSource and
     * getSink give no useful answer during construction.
     */
    EJBRelationRole(EJBRelation relation, EJBModule module, XmlReader in)
        throws IOException, ScanException {
        this.relation = relation;
        in.takeStart("ejb-relationship-role");
        Descriptor.skipDescription(in);
        roleName = in.peekLeaf("ejb-relationship-role-name");
        // Multiplicity is required and compared without case: "many" and "ONE" are accepted, while
        // a value such as "Two" throws with the reader's location.
        String multiplicity = in.takeLeaf("multiplicity");
        if (multiplicity.equalsIgnoreCase("Many"))
            many = true;
        else if (!multiplicity.equalsIgnoreCase("One"))
            throw new ScanException("Invalid multiplicity: " + multiplicity, in.getLocator());
        if (in.atStart("cascade-delete")) {
            in.takeEmpty("cascade-delete");
            cascadeDelete = true;
        }
        in.takeStart("relationship-role-source");
        Descriptor.skipDescription(in);
        String ejbName = in.takeLeaf("ejb-name");
        in.takeEnd("relationship-role-source");
        // A missing bean and a bean that is not an entity both fail the instanceof check and
        // throw.
        EJBModel ejb = module.getEjb(ejbName);
        if (!(ejb instanceof EntityBeanModel))
            throw new ScanException("Entity bean not found: " + ejbName, in.getLocator());
        sourceEJB = (EntityBeanModel)ejb;
        if (in.atStart("cmr-field")) {
            in.takeStart("cmr-field");
            Descriptor.skipDescription(in);
            cmrFieldName = in.takeLeaf("cmr-field-name");
            // The field type is optional and stays null when the element is absent.
            cmrFieldType = in.peekLeaf("cmr-field-type");
            in.takeEnd("cmr-field");
        }
        in.takeEnd("ejb-relationship-role");
    }

    public EJBRelation getRelation() {
        return relation;
    }

    public String getRoleName() {
        return roleName;
    }

    public boolean isMany() {
        return many;
    }

    public boolean isOne() {
        return !many;
    }

    public boolean getCascadeDelete() {
        return cascadeDelete;
    }

    public EntityBeanModel getSourceEJB() {
        return sourceEJB;
    }

    public boolean isSource() {
        // The comparison is by identity, so before the relation has stored its source, this is
        // false for either role.
        return relation.getSource() == this;
    }

    /** The other role of the relation. */
    public EJBRelationRole getSink() {
        // For a relation A-to-B, the role for A returns the role for B, and the role for B returns
        // A.
        return isSource() ? relation.getSink() : relation.getSource();
    }

    public boolean hasCMRField() {
        return cmrFieldName != null;
    }

    public String getCMRFieldName() {
        return cmrFieldName;
    }

    /** java.util.Collection or java.util.Set for a many-valued field, else null. */
    public String getCMRFieldType() {
        return cmrFieldType;
    }

    public FieldMap getCMRFieldMap() {
        return cmrFieldMap;
    }

    public boolean hasCMRFieldMapping() {
        // An empty map means no foreign key columns are configured, and EJBRelation.writeConfig
        // then leaves out this role's mapping element.
        return cmrFieldMap.size() > 0;
    }

    public CMRField getCMRField() {
        return cmrField;
    }

    public void setCMRField(CMRField cmrField) {
        this.cmrField = cmrField;
    }
}
