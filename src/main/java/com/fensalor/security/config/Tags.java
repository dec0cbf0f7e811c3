/*
 * Names the XML elements and attributes of the security configuration document, plus further
 * constants grouped under RDBMS.
 */
package com.fensalor.security.config;

/**
 * Interface fields are implicitly public static final, so each name is a compile-time constant.
 */
public interface Tags {
    String SECURITY_CONFIG = "security-config";
    String REALMS = "realms";
    String REALM = "realm";
    String DISPLAY_NAME = "display-name";
    String DESCRIPTION = "description";
    String DEFAULT_REALM = "default-realm";
    String ADMIN_NAME = "admin-name";
    String REALM_NAME = "realm-name";
    String PROVIDER_TYPE = "provider-type";
    String AUTHENTICATION_PROVIDER = "authentication-provider";
    String AUTHORIZATION_PROVIDER = "authorization-provider";
    /**
     * An attribute element carries one property through its name and value XML attributes, as
     * RealmConfig reads and writes it.
     */
    String ATTRIBUTE = "attribute";
    String NAME = "name";
    String VALUE = "value";
    String CLASS = "class";

    /**
     * Constants grouped for RDBMS, covering user fields and table, then group fields and table,
     * then join table fields, then query and data source settings.
     */
    String PWD_FIELD_RDBMS = "passwordField";
    String NEED_ENCODER_RDBMS="needEncode";
    String ENCODE_CLASS_NAME_RDBMS = "encoder-class-name";
    String USERNAME_FIELD_RDBMS = "usernameField";
    String USERID_FIELD_RDBMS="userIdField";
    String USER_TABLENAME_RDBMS = "user-table-name";

    String GROUP_TABLENAME_RDBMS = "group-table-name";
    String GROUPNAME_FIELD_RDBMS="groupNameField";
    String GROUPID_FIELD_RDBMS="groupIdField";

    String JOIN_TABLENAME_RDBMS = "join-table-name";
    String GROUP_JOINID_FIELD_RDBMS="groupJoinIdField";
    String USER_JOINID_FIELD_RDBMS="userJoinIdField";

    String QUERYBY_GROUPNAME_SQL_RDBMS = "query-by-groupname-sql";
    String DATASOURCE_JNDINAME = "datasource-jndi-name";
    String QUERYBY_USERNAME_SQL_RDBMS = "query-by-username-sql";
    String QUERY_PWD_BY_SQL = "query-pwd-by-sql";
}
