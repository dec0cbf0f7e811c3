/*
 * Tracks the identification variables declared in one query scope and turns them into an SQL table
 * list and join conditions. Variables are kept in a doubly linked list in declaration order, and
 * lookups search this scope and then the parent chain, so a nested scope sees outer names. Range
 * and join variables each take a fresh alias from the shared QueryParser, and a join variable may
 * also take a second alias for a join table. generateTableJoins walks the list once for tables and
 * once for conditions, so it only reflects variables added before it is called.
 */
package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPField;
import com.fensalor.ejb.persistence.CMRField;
import com.fensalor.ejb.persistence.CMRJoin;
import com.fensalor.ejb.persistence.ForeignKey;

final class Scope
{
    private QueryParser parser;
    private Scope       parent;
    /**
     * Head and tail of the variable list; keeping the tail makes appends cheap and fixes the order
     * in which tables and join conditions are emitted.
     */
    private IdentificationVar identVarList;
    private IdentificationVar identVarListEnd;

    Scope(QueryParser parser, Scope parent) {
        this.parser = parser;
        this.parent = parent;
    }
    
    /**
     * Rejects an identifier already visible in this scope or any enclosing one; the check ignores
     * case, so "o" and "O" clash.
     */
    IdentificationVar addRangeVariable(AbstractSchema schema, String identifier) throws ParseException {
        if (getIdentificationVar(identifier) != null) {
            throw new ParseException("Duplicate identification variable '" + identifier + "'");
        }
        IdentificationVar var = new IdentificationVar();
        var.identifier = identifier;
        var.schema     = schema;
        var.alias      = parser.nextIdentificationVarAlias();
        addIdentificationVar(var);
        return var;
    }

    IdentificationVar addJoinVariable(IdentificationVar joinVar, CMRField joinField, String identifier) throws ParseException {
        // Reuse applies only to unnamed requests; a named join always creates a new variable, even
        // if the same path was joined before.
        if (identifier != null) {
            if (getIdentificationVar(identifier) != null) {
                throw new ParseException("Duplicate identification variable '" + identifier + "'");
            }
        } else {
            // generate a join variable if there is no identifier, but we can unify
            // other join variables with the same join var and field.
            for (IdentificationVar v = identVarList; v != null; v = v.next) {
                if (v.joinVar == joinVar && v.joinField == joinField) {
                    return v;
                }
            }
        }
        
        // The new variable's schema is the target type of the relationship field, and joinVar and
        // joinField record the path that generateTableJoins later turns into conditions.
        IdentificationVar var = new IdentificationVar();
        var.identifier = identifier;
        var.schema     = joinField.getSchemaType();
        var.joinVar    = joinVar;
        var.joinField  = joinField;
        var.alias      = parser.nextIdentificationVarAlias();

        // A relation with join info goes through a separate join table, which needs its own alias
        // in the table list; otherwise joinTableAlias stays null and a foreign key is used
        // instead.
        CMRJoin join = joinField.role.getRelation().getJoinInfo();
        if (join != null) {
            var.joinInfo = join;
            var.joinTableAlias = parser.nextIdentificationVarAlias();
        }
        addIdentificationVar(var);
        return var;
    }

    private void addIdentificationVar(IdentificationVar var) {
        if (identVarListEnd != null) {
            identVarListEnd.next = var;
            var.prev = identVarListEnd;
        } else {
            identVarList = var;
        }
        identVarListEnd = var;
    }

    /**
     * Returns the first match in declaration order, searching outward through parents, or null
     * when no scope declares the name. Unnamed join variables have a null identifier and
     * equalsIgnoreCase(null) is false, so they never match.
     */
    IdentificationVar getIdentificationVar(String identifier) {
        for (IdentificationVar v = identVarList; v != null; v = v.next) {
            if (identifier.equalsIgnoreCase(v.identifier)) {
                return v;
            }
        }
        if (parent != null) {
            return parent.getIdentificationVar(identifier);
        }
        return null;
    }

    /**
     * Appends entries like "T1 a, T2 b" to tableListBuf and AND-joined equality conditions to
     * joinCondBuf. Only variables with a joinVar add conditions, so range variables contribute
     * tables but no conditions.
     */
    void generateTableJoins(StringBuffer tableListBuf, StringBuffer joinCondBuf) {
        // generate the table list first
        IdentificationVar var = identVarList;
        boolean first = true;
        while (var != null) {
            if (!first) { tableListBuf.append(", "); }
            first = false;
            tableListBuf.append(var.getTableName())
                        .append(" ")
                        .append(var.alias);
            if (var.joinTableAlias != null) {
                tableListBuf.append(", ")
                            .append(var.joinInfo.getJoinTableName())
                            .append(" ")
                            .append(var.joinTableAlias);
            }
            var = var.next;
        }

        var = identVarList;
        first = true;
        while (var != null) {
            if (var.joinVar != null) {
                if (!first) { joinCondBuf.append(" AND "); }
                first = false;

                String leftTable  = var.joinVar.alias;
                String rightTable = var.alias;
                CMRField joinField = var.joinField;
                CMRJoin  join = var.joinInfo;

                if (join == null) {
                    // one-to-one or many-to-one case
                    if (joinField.isSingleValued() && joinField.fkey != null) {
                        // The right side supplies the key columns and the left side the foreign
                        // key columns, giving for a one-column key something like "b.ID=a.B_ID".
                        generateTableJoin(rightTable, leftTable, joinField.fkey, joinCondBuf);
                    } else {
                        // When the left field holds no foreign key, the key lives on the reverse
                        // field, so the roles flip: the left table supplies the key columns and
                        // the right table the foreign key columns.
                        CMRField revJoinField = joinField.getSinkField();
                        assert revJoinField.isSingleValued() && revJoinField.fkey != null;
                        generateTableJoin(leftTable, rightTable, revJoinField.fkey, joinCondBuf);
                    }
                } else {
                    // complex join table
                    String joinTable = var.joinTableAlias;
                    // The join table has columns for both ends; which ForeignKey links it to the
                    // left table depends on whether this field is on the source role, and the two
                    // halves are joined with AND.
                    if (joinField.role.isSource()) {
                        generateTableJoin(leftTable, joinTable, join.source, joinCondBuf);
                        joinCondBuf.append(" AND ");
                        generateTableJoin(rightTable, joinTable, join.sink, joinCondBuf);
                    } else {
                        generateTableJoin(leftTable, joinTable, join.sink, joinCondBuf);
                        joinCondBuf.append(" AND ");
                        generateTableJoin(rightTable, joinTable, join.source, joinCondBuf);
                    }
                }
            }
            var = var.next;
        }
    }

    /**
     * Pairs keyFields[i] of primaryTable with cmpFields[i] of foreignTable, joined by AND, so a
     * two-column key yields "p.A=f.X AND p.B=f.Y". The loop is bounded by keyFields, so cmpFields
     * must be at least as long; an empty key appends nothing.
     */
    private void generateTableJoin(String primaryTable, String foreignTable, ForeignKey joinKey, StringBuffer buf) {
        CMPField[] pkeyFields = joinKey.keyFields;
        CMPField[] fkeyFields = joinKey.cmpFields;
        for (int i = 0; i < pkeyFields.length; i++) {
            if (i > 0) { buf.append(" AND "); }
            buf.append(primaryTable).append(".").append(pkeyFields[i].getColumnName())
               .append("=")
               .append(foreignTable).append(".").append(fkeyFields[i].getColumnName());
        }
    }
}
