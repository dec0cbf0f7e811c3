/*
 * Shared base for database-backed security providers. init looks up a DataSource by JNDI name,
 * reads the database's identifier quoting and case storage from its metadata, and loads the user
 * table settings from the realm configuration. Subclasses use the data source for queries,
 * normalizeIdentifier to build SQL that matches the database's case and quoting, and
 * closeResources to release JDBC objects.
 */
package com.fensalor.security;

import com.fensalor.logging.Logger;
import com.fensalor.security.config.RealmConfig;
import com.fensalor.security.realm.InitialException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * 基于数据库的安全提供者基类.
 */
 abstract class RDBMSProvider {

    protected DataSource ds;

    protected String usernameField;

    /**
     * A space stands for no quoting, because normalizeIdentifier trims it away.
     */
    protected String quoteString = " ";

    protected boolean upperCaseIdentifiers;
    protected boolean lowerCaseIdentifiers;
    protected String realmName;
    protected String userTableName;
    protected String userIdField;
    protected Logger log = Logger.getLogger("security");


    /**
     *根据配置文件初始化数据源.
     */
    protected void init(RealmConfig config) throws InitialException{
        this.realmName = config.getRealmName();
        String dsJndi = config.getProviderProperty("datasource-jndi-name");
        Connection conn;
        try {
            InitialContext ic = new InitialContext();
            ds = (DataSource) ic.lookup(dsJndi);
            // Set here so that conn is definitely assigned when the finally block below closes it,
            // even if getConnection throws.
            conn = null;
        } catch (NamingException e) {
            throw new InitialException(e);
        }

        try {
            conn = ds.getConnection();
            DatabaseMetaData metadata = conn.getMetaData();
            quoteString = metadata.getIdentifierQuoteString();
            // JDBC reports a space when quoting is unsupported, and a null or empty value is
            // mapped to that same space.
            if(quoteString == null || quoteString.length() == 0){
                quoteString = " ";
            }

            // Both case flags stay false for databases that keep mixed case, so identifiers are
            // then used as written.
            if(!metadata.storesMixedCaseIdentifiers()){
                upperCaseIdentifiers = metadata.storesUpperCaseIdentifiers();
                lowerCaseIdentifiers = metadata.storesLowerCaseIdentifiers();
            }
        }catch (SQLException e) {
            throw new InitialException(e);
        }finally{
            closeResources(conn,null,null);
        }
        usernameField = config.getProviderProperty("usernameField");
        userIdField = config.getProviderProperty("userIdField");
        userTableName = config.getProviderProperty("user-table-name");
    }


    protected abstract String nomalizeQueryString();

    public void destroy(){

    }

    /**
     * 关闭所有资源.
     */
    protected void closeResources(Connection conn,Statement stmt,ResultSet rs){
        if(rs != null){
            try{
                rs.close();
            }catch (Exception ignore) {

            }
        }

        if(stmt != null){
            try{
                stmt.close();
            }catch (Exception ignore) {

            }
        }

        if(conn != null){
            try{
                conn.close();
            }catch (Exception ignore) {

            }
        }
    }

    /**
     * With upper-case storage and a double-quote quote string, userid becomes "USERID". With the
     * space quote string it becomes plain USERID once trimmed.
     */
    protected String normalizeIdentifier(String identifier){
        if(upperCaseIdentifiers){
            identifier = identifier.toUpperCase();
        }else if(lowerCaseIdentifiers){
            identifier = identifier.toLowerCase();
        }
        // 空格作为引号时由 trim 去除
        identifier = quoteString + identifier + quoteString;
       return identifier.trim();
    }
}
