package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EJBRelation;
import com.fensalor.deploy.runtime.EJBRelationRole;

/**
 * A <code>CMRJoin</code> object represents a join in the container managed persistence.
 */
public final class CMRJoin {

    /** The ejb-relation defining this CMR-join */
    public EJBRelation relation;

    /** The foreign key hosted by source entity bean (ref. {@link EJBRelation#getSource()}) */
    public ForeignKey source;

    /** The foreign key hosted by sink entity bean (ref. {@link EJBRelation#getSink()}) */
    public ForeignKey sink;

    /** The join table name to store the join entries for this CMR-join */
    public String joinTableName;

    /** Controls whether to create join table automatically or to expect it already created by
     *  the deployer */
    public boolean autoCreateJoinTable;

    /** Controls whether to drop join table automatically */
    public boolean autoDropJoinTable;

    public CMRJoin(EJBRelation relation) {
        this.relation = relation;
        EJBRelationRole role = relation.getSource();
        AbstractSchema schema_e1 = role.getSourceEJB().getAbstractSchema();
        // Foreign key columns are prefixed with the schema name and an underscore, for example
        // "Order_".
        this.source = new ForeignKey(role, schema_e1.name + "_");
        role = relation.getSink();
        AbstractSchema schema_e2 = role.getSourceEJB().getAbstractSchema();
        this.sink = new ForeignKey(role, schema_e2.name + "_");
        joinTableName = relation.getJoinTableName();
        if (joinTableName == null || joinTableName.length() == 0) {
            // default name built from both schema names and their cmr-field names
            joinTableName = schema_e1.getName();
            role = relation.getSource();
            if (role.getCMRFieldName() != null) {
                joinTableName += "_" + role.getCMRFieldName(); 
            }
            // For example, schemas "Order" and "Item" with cmr-field names "items" and none give
            // "Order_items_Item".
            joinTableName += "_" + schema_e2.getName();
            role = relation.getSink();
            if (role.getCMRFieldName() != null) {
                joinTableName += "_" + role.getCMRFieldName();
            }
            // A generated name is always auto created and dropped. An explicit name takes the
            // relation's own settings.
            autoCreateJoinTable = true;
            autoDropJoinTable = true;
        } else {
            autoCreateJoinTable = relation.getAutoCreateJoinTable();
            autoDropJoinTable = relation.getAutoDropJoinTable();
        }
    }

    public String getJoinTableName() {
        return joinTableName;
    }
}
