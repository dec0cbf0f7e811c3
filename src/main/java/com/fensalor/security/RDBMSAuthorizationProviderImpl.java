/*
 * Answers group-membership questions for a realm from a relational database, using the data source
 * set up by the base class. init must run first. It chooses between configured SQL and a generated
 * join query, and that choice (byGroupName) decides what each query's single parameter is bound to
 * and how result rows are compared. getGroup hands out group objects that call back into isMember
 * and members. Each of those opens a connection, runs one prepared query and closes everything
 * before returning.
 */
package com.fensalor.security;

import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.realm.AuthorizationProvider;
import com.fensalor.security.realm.InitialException;
import com.fensalor.util.Utils;

import java.security.Principal;
import java.security.acl.Group;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

/**
 * 从数据库读取权限信息。
 */
public class RDBMSAuthorizationProviderImpl
        extends RDBMSProvider
        implements AuthorizationProvider {

    /**
     * Query run by isMember. With the generated form it takes a group name and returns user names;
     * with configured SQL it is bound to the member's name when it has a placeholder, and column 1
     * of each row is read as a group name.
     */
    private String querySQL;
    private String groupTableName;
    private String groupIdField;
    private String groupNameField;
    private String joinTableName;
    private String groupJoinIdField;
    private String userJoinIdField;
    private String queryMembersSQL;
    /**
     * True only when the generated query is in use, and then the same SQL also serves as
     * queryMembersSQL.
     */
    private boolean byGroupName;


    /**
     * No database access happens here; the group is checked only when its membership is asked for.
     */
    public Group getGroup(String name) {
        return new RDBMSGroupImpl(name,this);
    }

    public void init(String realmName, RealmConfig config)
        throws InitialException{

        // Base init must come first, because it sets the data source, the quoting and case rules,
        // and the user table fields that nomalizeQueryString reads.
        super.init(config);
        String querySQL = config.getProviderProperty("query-by-username-sql");
        String queryMembersSQL = config.getProviderProperty("query-by-groupname-sql");
        // A missing or blank query-by-username-sql selects the generated query, so the group and
        // join table properties are only read in this branch.
        if(querySQL == null || querySQL.trim().length() == 0){
            groupTableName = config.getProviderProperty("group-table-name");
            groupNameField = config.getProviderProperty("groupNameField");
            groupIdField = config.getProviderProperty("groupIdField");
            joinTableName = config.getProviderProperty("join-table-name");
            groupJoinIdField = config.getProviderProperty("groupJoinIdField");
            userJoinIdField = config.getProviderProperty("userJoinIdField");
            this.querySQL = nomalizeQueryString();
            this.queryMembersSQL = this.querySQL;
            byGroupName = true;
        }else{
            this.querySQL = querySQL;
            // Stays null when query-by-groupname-sql is absent, and members then returns an empty
            // enumeration.
            this.queryMembersSQL = queryMembersSQL;
        }
    }

    /**
     * With a space quote string and no case folding, usernameField login and user table users give
     * "SELECT  u.login  name FROM users  u, ..." ending in "AND g.gname=?", where the one
     * parameter is a group name.
     */
    protected final  String nomalizeQueryString(){
        // 默认语句: 按组名查询该组下的用户名
        StringBuffer buffer = new StringBuffer("SELECT ");
        buffer.append(" u.");
        buffer.append(normalizeIdentifier(usernameField));
        buffer.append("  name");
        buffer.append(" FROM ");
        buffer.append(normalizeIdentifier(userTableName));
        buffer.append("  u, ");
        buffer.append(normalizeIdentifier(joinTableName));
        buffer.append("  j, ");
        buffer.append(normalizeIdentifier(groupTableName));
        buffer.append("  g WHERE ");
        buffer.append(" g.");
        buffer.append(normalizeIdentifier(groupIdField));
        buffer.append(" =j.");
        buffer.append(normalizeIdentifier(groupJoinIdField));
        buffer.append(" AND ");
        buffer.append(" u.");
        buffer.append(normalizeIdentifier(userIdField));
        buffer.append(" =j.");
        buffer.append(normalizeIdentifier(userJoinIdField));
        buffer.append(" AND g.");
        buffer.append(normalizeIdentifier(groupNameField));
        buffer.append("=?");
        return buffer.toString();
    }

    public boolean isMember(String name, Principal member) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String memberName = member.getName();
        try {
            conn = ds.getConnection();
            pstmt = conn.prepareStatement(querySQL);
            // A value is bound only when the SQL has a placeholder, so configured SQL without
            // parameters also runs.
            if(querySQL.indexOf('?')!= -1){
                pstmt.setString(1, byGroupName ? name : memberName);
            }
            rs = pstmt.executeQuery();
            while(rs.next()){
                // A group name of * counts as a match as soon as the query returns any row.
                if(name.trim().equals("*")) {
                    return true;
                }
                String groupName = rs.getString(1);
                // Rows from the generated query are user names and are compared exactly; rows from
                // configured SQL are group names and are compared ignoring case.
                if(byGroupName ? memberName.equals(groupName) : name.equalsIgnoreCase(groupName)){
                    return true;
                }
            }
            return false;
        }catch(SQLException e){
            e.printStackTrace();
            return false;
        }finally{
            closeResources(conn,pstmt,rs);
        }

    }

    public Enumeration<? extends Principal> members(String name) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Collection<Principal> members = Utils.newList();
        // No members query was configured, so no connection is opened.
        if(queryMembersSQL == null){
            return Collections.enumeration(members);
        }
        try {
            conn = ds.getConnection();
            pstmt = conn.prepareStatement(queryMembersSQL);
            if(queryMembersSQL != null && queryMembersSQL.indexOf('?')!= -1){
                pstmt.setString(1, name);
            }
            rs = pstmt.executeQuery();
            while(rs.next()){
                PrincipalImpl principle = new PrincipalImpl(rs.getString(1));
                principle.setRealmName(realmName);
                members.add(principle);
            }
        }catch(SQLException e){
            // Rows read before a failure stay in the list and are still returned.
            e.printStackTrace();
        }finally{
            closeResources(conn,pstmt,rs);
        }
        return Collections.enumeration(members);
    }
}
