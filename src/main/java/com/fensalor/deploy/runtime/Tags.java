/*
 * Names the XML elements that descriptor-reading code looks for, such as Timeout.readXml passing
 * TIMEOUT and UNIT to its reader. The names are grouped roughly by descriptor kind: web
 * application and fragments, JSP settings, resource and environment references, enterprise beans,
 * messaging, CMP table mapping, resource adapters, application and persistence descriptors, web
 * services, and the fensalor-specific roots. Every member is implicitly public static final
 * because it sits in an interface. The String members are compile-time constants that are copied
 * into each class using them, so a changed value reaches callers only after they are recompiled.
 * Only Q_WEBSERVICES carries a namespace.
 */
package com.fensalor.deploy.runtime;

import javax.xml.namespace.QName;

/**
 * 部署描述符中使用的XML标签名
 */
public interface Tags {
	/**
	 * Each value is an exact, case-sensitive, hyphenated local element name. A misspelled value
	 * still compiles, so changing a string changes which element callers ask for, and the compiler
	 * cannot flag it.
	 */
	String APPLICATION_NAME = "application-name";
	String MODULE_NAME = "module-name";
	String ICON = "icon";
	String SMALL_ICON = "small-icon";
	String LARGE_ICON = "large-icon";
	String DISPLAY_NAME = "display-name";
	String DESCRIPTION = "description";	

	/**
	 * Web application descriptor names begin here, including the ordering elements that a web
	 * fragment uses to place itself relative to others (BEFORE, AFTER, OTHERS).
	 */
	String INITIALIZE_IN_ORDER = "initialize-in-order";
	String WEB_APP = "web-app";
	String ABSOLUTE_ORDERING = "absolute-ordering";
	String OTHERS = "others";
	String WEB_FRAGMENT = "web-fragment";
	String ORDERING = "ordering";
	String BEFORE = "before";
	String AFTER= "after";
	String DISTRIBUTABLE = "distributable";
	/**
	 * CONTEXT_PARAM and INIT_PARAM are parents that share the same PARAM_NAME and PARAM_VALUE
	 * children. The names do not say which parent is being read; the reader's position in the
	 * document decides that.
	 */
	String CONTEXT_PARAM = "context-param";
	String INIT_PARAM = "init-param";
	String PARAM_NAME = "param-name";
	String PARAM_VALUE = "param-value";
	/**
	 * Filter, listener and servlet declarations are here, plus the mapping elements that tie a
	 * declared name to URL_PATTERN or DISPATCHER values.
	 */
	String FILTER = "filter";
	String FILTER_NAME = "filter-name";
	String FILTER_CLASS = "filter-class";
	String FILTER_MAPPING = "filter-mapping";
	String DISPATCHER = "dispatcher";
	String LISTENER = "listener";
	String LISTENER_CLASS = "listener-class";
	String SERVLET = "servlet";
	String SERVLET_NAME = "servlet-name";
	String SERVLET_CLASS = "servlet-class";
	String JSP_FILE = "jsp-file";
	String LOAD_ON_STARTUP = "load-on-startup";
	String ENABLED = "enabled";
	String ASYNC_SUPPORTED = "async-supported";
	String RUN_AS = "run-as";
	String SERVLET_MAPPING = "servlet-mapping";
	String URL_PATTERN = "url-pattern";
	/**
	 * Session and cookie configuration. Names such as DOMAIN, PATH, COMMENT and SECURE are
	 * generic, so the same string may be requested under different parent elements.
	 */
	String SESSION_CONFIG = "session-config";
	String SESSION_TIMEOUT = "session-timeout";
	String COOKIE_CONFIG = "cookie-config";
	String DOMAIN = "domain";
	String PATH = "path";
	String COMMENT = "comment";
	String HTTP_ONLY = "http-only";
	String SECURE = "secure";
	String MAX_AGE = "max-age";
	String TRACKING_MODE = "tracking-mode";
	/**
	 * MIME, welcome-file, taglib and error-page entries. LOCATION is one shared name, and other
	 * parents use the same child name.
	 */
	String MIME_MAPPING = "mime-mapping";
	String EXTENSION = "extension";
	String MIME_TYPE = "mime-type";
	String WELCOME_FILE_LIST = "welcome-file-list";
	String WELCOME_FILE = "welcome-file";
	String TAGLIB = "taglib";
	String TAGLIB_URI = "taglib-uri";
	String TAGLIB_LOCATION = "taglib-location";
	String ERROR_PAGE = "error-page";
	String ERROR_CODE = "error-code";
	String EXCEPTION_TYPE = "exception-type";
	String LOCATION = "location";

	/**
	 * JSP property group settings. Most of these are flag or text leaves read inside a
	 * JSP_PROPERTY_GROUP element.
	 */
	String JSP_CONFIG = "jsp-config";
	String JSP_PROPERTY_GROUP = "jsp-property-group";
	String EL_IGNORED = "el-ignored";
	String PAGE_ENCODING = "page-encoding";
	String SCRIPTING_INVALID = "scripting-invalid";
	String IS_XML = "is-xml";
	String INCLUDE_PRELUDE = "include-prelude";
	String INCLUDE_CODA = "include-coda";
	String DEFERRED_SYNTAX_ALLOWED_AS_LITERAL = "deferred-syntax-allowed-as-literal";
	String TRIM_DIRECTIVE_WHITESPACES = "trim-directive-whitespaces";

	/**
	 * Locale-to-encoding mappings pair a LOCALE leaf with an ENCODING leaf inside each mapping
	 * element.
	 */
	String LOCALE_ENCODING_MAPPING_LIST = "locale-encoding-mapping-list";
	String LOCALE_ENCODING_MAPPING = "locale-encoding-mapping";
	String LOCALE = "locale";
	String ENCODING = "encoding";

	String DEFAULT_CONTENT_TYPE = "default-content-type";
	String BUFFER = "buffer";
	String ERROR_ON_UNDECLARED_NAMESPACE = "error-on-undeclared-namespace";

	/**
	 * Multipart upload limits. These are only element names; any size units or numeric parsing
	 * belong to whatever code reads their text.
	 */
	String MULTIPART_CONFIG = "multipart-config";
	String MAX_FILE_SIZE = "max-file-size";
	String MAX_REQUEST_SIZE = "max-request-size";
	String FILE_SIZE_THRESHOLD = "file-size-threshold";

	/**
	 * Security constraint and login configuration names: resource collections, HTTP method lists,
	 * transport guarantees, role constraints and form login pages.
	 */
	String SECURITY_CONSTRAINT = "security-constraint";
	String WEB_RESOURCE_COLLECTION = "web-resource-collection";
	String WEB_RESOURCE_NAME = "web-resource-name";
	String HTTP_METHOD = "http-method";
	String HTTP_METHOD_OMISSION = "http-method-omission";
	String USER_DATA_CONSTRAINT = "user-data-constraint";
	String TRANSPORT_GUARANTEE = "transport-guarantee";
	String AUTH_CONSTRAINT = "auth-constraint";
	String LOGIN_CONFIG = "login-config";
	String REALM_NAME = "realm-name";
	String FORM_LOGIN_CONFIG = "form-login-config";
	String FORM_LOGIN_PAGE = "form-login-page";
	String FORM_ERROR_PAGE = "form-error-page";
	String AUTH_METHOD = "auth-method";

	/**
	 * Resource and resource-environment reference names, each with its own name, type and sharing
	 * children.
	 */
	String RESOURCE_REF = "resource-ref";
	String RES_REF_NAME = "res-ref-name";
	String RES_TYPE = "res-type";
	String RES_AUTH = "res-auth";
	String RES_SHARING_SCOPE = "res-sharing-scope";

	String RESOURCE_ENV_REF = "resource-env-ref";
	String RESOURCE_ENV_REF_NAME = "resource-env-ref-name";
	String RESOURCE_ENV_REF_TYPE = "resource-env-ref-type";

	/**
	 * Data source definition names. PASSWORD and USER are only element names; they hold no
	 * credential value.
	 */
	String DATA_SOURCE = "data-source";
	String CLASS_NAME = "class-name";
	String SERVER_NAME = "server-name";
	String PORT_NUMBER = "port-number";
	String DATABASE_NAME = "database-name";
	String URL = "url";
	String USER = "user";
	String PASSWORD = "password";
	String LOGIN_TIMEOUT = "login-timeout";
	String TRANSACTIONAL = "transactional";
	String ISOLATION_LEVEL = "isolation-level";
	String INITIAL_POOL_SIZE = "initial-pool-size";
	String MAX_POOL_SIZE = "max-pool-size";
	String MIN_POOL_SIZE = "min-pool-size";
	String MAX_IDLE_TIME = "max-idle-time";
	String MAX_STATEMENTS = "max-statements";

	/**
	 * Security role declarations and references, and the run-as or caller identity choice.
	 */
	String SECURITY_ROLE = "security-role";
	String SECURITY_ROLE_REF = "security-role-ref";
	String ROLE_NAME = "role-name";
	String ROLE_LINK = "role-link";
	String SECURITY_IDENTITY = "security-identity";
	String USE_CALLER_IDENTITY = "use-caller-identity";

	/**
	 * Environment entries and EJB references. HOME, REMOTE, LOCAL_HOME and LOCAL are plain local
	 * names, so the same strings also work inside bean definitions.
	 */
	String ENV_ENTRY = "env-entry";
	String ENV_ENTRY_NAME = "env-entry-name";
	String ENV_ENTRY_VALUE = "env-entry-value";
	String ENV_ENTRY_TYPE = "env-entry-type";

	String EJB_REF = "ejb-ref";
	String EJB_LOCAL_REF = "ejb-local-ref";
	String EJB_REF_NAME = "ejb-ref-name";
	String EJB_REF_TYPE = "ejb-ref-type";
	String HOME = "home";
	String REMOTE = "remote";
	String LOCAL_HOME = "local-home";
	String LOCAL = "local";
	String LOCAL_BEAN = "local-bean";
	String SERVICE_ENDPOINT = "service-endpoint";
	String EJB_LINK = "ejb-link";

        /**
         * Persistence context and unit references, which both point at a persistence unit through
         * PERSISTENCE_UNIT_NAME.
         */
        String PERSISTENCE_CONTEXT_REF = "persistence-context-ref";
	String PERSISTENCE_CONTEXT_REF_NAME = "persistence-context-ref-name";
	String PERSISTENCE_UNIT_NAME = "persistence-unit-name";
	String PERSISTENCE_CONTEXT_TYPE = "persistence-context-type";
	String PERSISTENCE_PROPERTY = "persistence-property";

	String PERSISTENCE_UNIT_REF = "persistence-unit-ref";
	String PERSISTENCE_UNIT_REF_NAME = "persistence-unit-ref-name";

	/**
	 * Web service client reference names, including port information, stub and call properties,
	 * and the endpoint transport settings.
	 */
	String SERVICE_REF = "service-ref";
	String SERVICE_REF_NAME = "service-ref-name";
	String SERVICE_INTERFACE = "service-interface";
	String SERVICE_REF_TYPE = "service-ref-type";
	String PORT_INFO = "port-info";
	String WSDL_ORVERRIDE = "wsdl-override";
	String CALL_PROPERTY = "call-property";
	String JAXRPC_MAPPING_FILE = "jaxrpc-mapping-file";
	String SERVICE_QNAME = "service-qname";
	String PORT_COMPONENT_REF = "port-component-ref";
	String PORT_COMPONENT_LINK = "port-component-link";
	String STUB_PROPERTY = "stub-property";
	/**
	 * This value is camel-cased, unlike its neighbours. Because XML matching is case-sensitive, it
	 * must be requested exactly as spelled.
	 */
	String NAMESPACEURI = "namespaceURI";
	String PORT_NAME = "port-name";
	String PROPERTY_NAME = "property-name";
	String PROPERTY_VALUE = "property-value";
	String ENDPOINT_ADDRESS = "endpoint-address";
	String WEBSERVICE_PORT_TRANSPORT_GUARANTEE = "webservice-port-transport-guarantee";
	String WEBSERVICE_PORT_NEED_CLIENT_CERT = "webservice-port-need-client-cert";
	/**
	 * SERVICE_DESC and SERVICE_DESC_NAME hold the same strings as WEBSERVICE_DESCRIPTION and
	 * WEBSERVICE_DESCRIPTION_NAME further down. Either name therefore matches the same element,
	 * and editing only one would make them differ.
	 */
	String SERVICE_DESC = "webservice-description";
	String SERVICE_DESC_NAME = "webservice-description-name";
	String WSDL_PUBLISH_LOCATION = "wsdl-publish-location";

	String MESSAGE_DESTINATION_REF = "message-destination-ref";
	String MESSAGE_DESTINATION_REF_NAME = "message-destination-ref-name";
	String MESSAGE_DESTINATION_USAGE = "message-destination-usage";

	String MESSAGE_DESTINATION = "message-destination";
	String MESSAGE_DESTINATION_NAME = "message-destination-name";

	String INJECTION_TARGET = "injection-target";
	String INJECTION_TARGET_CLASS = "injection-target-class";
	String INJECTION_TARGET_NAME = "injection-target-name";
	
	
	
	
	
	

	/**
	 * EJB jar descriptor names start here and are listed roughly alphabetically. They cover bean
	 * kinds, CMP/CMR fields, relationships, interceptors, lifecycle callbacks, transactions and
	 * method permissions.
	 */
	String ABSTRACT_SCHEMA_NAME = "abstract-schema-name";
	String APPLICATION_EXCEPTION = "application-exception";
	String ASSEMBLY_DESCRIPTOR = "assembly-descriptor";
	String AROUND_INVOKE = "around-invoke";
	String AROUND_TIMEOUT = "around-timeout";
	String BEAN_METHOD = "bean-method";
	String BUSINESS_LOCAL = "business-local";
	String BUSINESS_REMOTE = "business-remote";
	String CASCADE_DELETE = "cascade-delete";
	String CMP_FIELD = "cmp-field";
	String CMP_VERSION = "cmp-version";
	String CMR_FIELD = "cmr-field";
	String CMR_FIELD_NAME = "cmr-field-name";
	String CMR_FIELD_TYPE = "cmr-field-type";
	String CONTAINER_TRANSACTION = "container-transaction";
	String CREATE_METHOD = "create-method";

	String EJB_CLASS = "ejb-class";
	String EJB_CLIENT_JAR = "ejb-client-jar";
	String EJB_JAR = "ejb-jar";
	String EJB_NAME = "ejb-name";
	String EJB_RELATION = "ejb-relation";
	String EJB_RELATION_NAME = "ejb-relation-name";
	String EJB_RELATIONSHIP_ROLE = "ejb-relationship-role";
	String EJB_RELATIONSHIP_ROLE_NAME = "ejb-relationship-role-name";
	String EJB_QL = "ejb-ql";
	String EXCEPTION_CLASS = "exception-class";
	String EXCLUDE_CLASS_INTERCEPTORS = "exclude-class-interceptors";
	String EXCLUDE_DEFAULT_INTERCEPTORS = "exclude-default-interceptors";
	String ENTERPRISE_BEANS = "enterprise-beans";
	String ENTITY = "entity";
	String EXCLUDE_LIST = "exclude-list";
	String FIELD_NAME = "field-name";
	String INIT_METHOD = "init-method";
	String INTERCEPTOR = "interceptor";
	String INTERCEPTOR_BINDING = "interceptor-binding";
	String INTERCEPTOR_CLASS = "interceptor-class";
	String INTERCEPTOR_ORDER = "interceptor-order";
	String INTERCEPTORS = "interceptors";

	String LIFECYCLE_CALLBACK_CLASS = "lifecycle-callback-class";
	String LIFECYCLE_CALLBACK_METHOD = "lifecycle-callback-method";
	String LOAD_UNIT = "load-unit";
	String MAPPED_NAME = "mapped-name";
	String LOOKUP_NAME = "lookup-name";
	String METHOD = "method";
	String METHOD_INTF = "method-intf";
	String METHOD_NAME = "method-name";
	String METHOD_PARAM = "method-param";
	String METHOD_PARAMS = "method-params";
	String METHOD_PERMISSION = "method-permission";
	String MULTIPLICITY = "multiplicity";
	String PERSISTENCE_TYPE = "persistence-type";
	String POST_ACTIVATE = "post-activate";
	String POST_CONSTRUCT = "post-construct";
	String PRE_DESTROY = "pre-destroy";
	String PRE_PASSIVATE = "pre-passivate";
	String PRIM_KEY_CLASS = "prim-key-class";
	String PRIMKEY_FIELD = "primkey-field";
	String QUERY = "query";
	String QUERY_METHOD = "query-method";
	String REENTRANT = "reentrant";
	String RELATIONSHIP_ROLE_SOURCE = "relationship-role-source";
	String RELATIONSHIPS = "relationships";
	String REMOVE_METHOD = "remove-method";
	String RETAIN_IF_EXCEPTION = "retain-if-exception";
	String ROLLBACK = "rollback";
	String SESSION_TYPE = "session-type";
	String SESSION = "session";
	/**
	 * TIMEOUT and UNIT are the two children that Timeout.readXml reads, the amount as a long and
	 * the unit as TimeUnit text. Renaming either string changes what that method looks for.
	 */
	String STATEFUL_TIMEOUT = "stateful-timeout";
	String TIMEOUT = "timeout";
	String UNIT = "unit";
	String INIT_ON_STARTUP = "init-on-startup";
	String CONCURRENCY_MANAGEMENT_TYPE = "concurrency-management-type";
	String CONCURRENT_METHOD = "concurrent-method";
	String LOCK = "lock";
	String ACCESS_TIMEOUT = "access-timeout";
	String DEPENDS_ON = "depends-on";
	String SINK_ROLE = "sink-role";
	String SOURCE_ROLE = "source-role";
	String RELATIONSHIP_MAPPING = "relationship-mapping";
	String RESULT_TYPE_MAPPING = "result-type-mapping";
	String TIMEOUT_METHOD = "timeout-method";
	String TIMER = "timer";
	/**
	 * Timer schedule fields, one leaf per calendar field, plus the start, end, info, persistence
	 * and timezone settings.
	 */
	String SCHEDULE = "schedule";
	String SECOND = "second";
	String MINUTE = "minute";
	String HOUR = "hour";
	String DAYOFMONTH = "day-of-month";
	String MONTH = "month";
	String DAYOFWEEK = "day-of-week";
	String YEAR = "year";
	String START = "start";
	String END = "end";
	String INFO = "info";
	String PERSISTENT = "persistent";
	String TIMEZONE = "timezone";
	String TRANSACTION_TYPE = "transaction-type";
	String TRANS_ATTRIBUTE = "trans-attribute";
	String UNCHECKED = "unchecked";
	String UNIT_NAME = "unit-name";
        String ASYNC_METHOD = "async-method";
	String SECURITY_MECHANISMS = "security-mechanisms";
	String TRANSPORT_MECHANISM = "transport-mechanism";
	String AUTHORIZATION_MECHANISM = "authorization-mechanism";

	/**
	 * Message-driven bean and activation configuration names. Activation properties are name/value
	 * pairs under ACTIVATION_CONFIG_PROPERTY.
	 */
	String MESSAGE_DRIVEN = "message-driven";
	String MESSAGE_SELECTOR = "message-selector";
	String ACKNOWLEDGE_MODE = "acknowledge-mode";
	String MESSAGE_DRIVEN_DESTINATION = "message-driven-destination";
	String DESTINATION_TYPE = "destination-type";
	String SUBSCRIPTION_DURABILITY = "subscription-durability";
	String CONNECTION_FACTORY_NAME = "connection-factory-name";
	String DESTINATION_NAME = "destination-name";
	String AUTO_CREATE_DESTINATION = "auto-create-destination";
	String CLIENT_ID = "client-id";
	String DURABLE_SUBSCRIPTION_NAME = "durable-subscription-name";
	String MESSAGING_TYPE = "messaging-type";
	String MESSAGE_DESTINATION_TYPE = "message-destination-type";
	String MESSAGE_DESTINATION_LINK = "message-destination-link";
	String ACTIVATION_CONFIG = "activation-config";
	String ACTIVATION_CONFIG_PROPERTY = "activation-config-property";
	String ACTIVATION_CONFIG_PROPERTY_NAME = "activation-config-property-name";
	String ACTIVATION_CONFIG_PROPERTY_VALUE = "activation-config-property-value";
	String RESOURCE_ADAPTER_MODULE = "resource-adapter-module";

	String IS_MODIFIED_METHOD_NAME = "is-modified-method-name";

	/**
	 * CMP mapping names that tie bean fields to a JDBC data source, table and column names, with
	 * table creation and key generation flags and finder SQL clauses.
	 */
	String CMP = "cmp";
	String CMP11_PROMOTION = "cmp11-promotion";
	String JDBC = "jdbc";
	String DATASOURCE_NAME = "datasource-name";
	String TABLE_NAME = "table-name";
	String AUTO_CREATE_TABLE = "auto-create-table";
	String AUTO_DROP_TABLE = "auto-drop-table";
	String AUTO_GENERATE_KEY = "auto-generate-key";
	String FIELD_MAPPING = "field-mapping";
	String COLUMN_NAME = "column-name";
	String FINDER = "finder";
	String SQL_CLAUSE = "sql-clause";
	String CMP_RESOURCE = "cmp-resource";

	/**
	 * Resource adapter (connector) descriptor names for inbound and outbound adapters, admin
	 * objects, config properties, authentication mechanisms and licensing.
	 */
	String ACTIVATIONSPEC = "activationspec";
	String ACTIVATIONSPEC_CLASS = "activationspec-class";
	String ADMINOBJECT = "adminobject";
	String ADMINOBJECT_CLASS = "adminobject-class";
	String ADMINOBJECT_INTERFACE = "adminobject-interface";
	String AUTHENTICATION_MECHANISM = "authentication-mechanism";
	String AUTHENTICATION_MECHANISM_TYPE = "authentication-mechanism-type";
	String CONFIG_PROPERTY = "config-property";
	String CONFIG_PROPERTY_NAME = "config-property-name";
	String CONFIG_PROPERTY_TYPE = "config-property-type";
	String CONFIG_PROPERTY_VALUE = "config-property-value";
	String CONNECTION_DEFINITION = "connection-definition";
	String CONNECTION_IMPL_CLASS = "connection-impl-class";
	String CONNECTION_INTERFACE = "connection-interface";
	String CONNECTIONFACTORY_IMPL_CLASS = "connectionfactory-impl-class";
	String CONNECTIONFACTORY_INTERFACE = "connectionfactory-interface";
	String CONNECTOR = "connector";
	String CREDENTIAL_INTERFACE = "credential-interface";
	String EIS_TYPE = "eis-type";
	String INBOUND_RESOURCEADAPTER = "inbound-resourceadapter";
	String LICENSE = "license";
	String LICENSE_REQUIRED = "license-required";
	String MANAGEDCONNECTIONFACTORY_CLASS = "managedconnectionfactory-class";
	String MESSAGEADAPTER = "messageadapter";
	String MESSAGELISTENER = "messagelistener";
	String MESSAGELISTENER_TYPE = "messagelistener-type";
	String OUTBOUND_RESOURCEADAPTER = "outbound-resourceadapter";
	String REAUTHENTICATION_SUPPORT = "reauthentication-support";
	String REQUIRED_CONFIG_PROPERTY = "required-config-property";
	String RESOURCEADAPTER = "resourceadapter";
	String RESOURCEADAPTER_CLASS = "resourceadapter-class";
	String RESOURCEADAPTER_VERSION = "resourceadapter-version";
	String SECURITY_PERMISSION = "security-permission";
	String SECURITY_PERMISSION_SPEC = "security-permission-spec";
	String SPEC_VERSION = "spec-version";
	String TRANSACTION_SUPPORT = "transaction-support";
	String VENDOR_NAME = "vendor-name";
	String VERSION = "version";

	/**
	 * Principal mapping from a server principal to a connector or resource principal.
	 */
	String PRINCIPAL_MAP = "principal-map";
	String SERVER_PRINCIPAL = "server-principal";
	String CONNECTOR_PRINCIPAL = "connector-principal";
	String RESOURCE_PRINCIPAL = "resource-principal";

    /**
     * This holds the same value as SPECIFIC_EJB below, so both constants name one root element.
     */
    String SPECIFIC_EJB_JAR = "fensalor-ejb-jar";
    String DS_JNDI_NAME = "ds-jndi-name";
	String SQL_TABLE_NAME = "sql-table-name";
	String SQL_COLUMN_NAME = "sql-column-name";

    /**
     * Application-level descriptor names, covering modules, their kinds and URIs, context roots,
     * the library directory and JNDI naming.
     */
    String FIELD = "field";
    String SERVER = "server";
    String APPLICATION = "application";
    String APPLICATION_CLIENT = "application-client";
    String SPECIFIC_APPLICATION = "fensalor-application";
    String DELETE = "delete";
    String MODULE = "module";
    String EJB = "ejb";
    String WEB = "web";
    String JAVA = "java";
    String ALT_DD = "alt-dd";
    String WEB_URI = "web-uri";
    String CONTEXT_ROOT = "context-root";
    String LIBRARY_DIRECTORY = "library-directory";
    String PRINCIPAL = "principal";
    String GROUP = "group";
    String JNDI_NAME = "jndi-name";
    String LOCAL_JNDI_NAME = "local-jndi-name";
	String CALLBACK_HANDLER = "callback-handler";

    /**
     * Mail session, application properties and persistence unit descriptor names. PROPERTIES and
     * PROPERTY are the generic wrapper and entry names.
     */
    String MAIL_SESSION = "mail-session";
	String APPLICATION_PROPERTIES = "application-properties";
    String PERSISTENCE = "persistence";
    String PERSISTENCE_UNIT = "persistence-unit";
    String PROVIDER = "provider";
    String JTA_DATA_SOURCE = "jta-data-source";
    String NON_JTA_DATA_SOURCE = "non-jta-data-source";
    String MAPPING_FILE = "mapping-file";
    String JAR_FILE = "jar-file";
    String CLASS = "class";
    String EXCLUDE_UNLISTED_CLASSES = "exclude-unlisted-classes";
    String PROPERTIES = "properties";
    String PROPERTY = "property";

    /**
     * NAME and VALUE are the most generic names here and are shared by many parents.
     */
    String NAME = "name";
    String VALUE = "value";

    String PASSWORD_ENCRYPT_TRANSPORT = "password-encrypt-transport";

    /**
     * This is the namespace that Q_WEBSERVICES is qualified with. The other members are bare local
     * names with no namespace attached.
     */
    String NS_JEE = "http://java.sun.com/xml/ns/javaee";

    String WEBSERVICES ="webservices";
    /**
     * Unlike the Strings, this is not a compile-time constant. It is built once when the interface
     * is initialised. QName equality compares namespace and local part and ignores the prefix.
     */
    QName Q_WEBSERVICES = new QName(NS_JEE, WEBSERVICES);
    String WEBSERVICE_DESCRIPTION = "webservice-description";
    String WEBSERVICE_DESCRIPTION_NAME = "webservice-description-name";
    String WSDL_FILE = "wsdl-file";
    String PORT_COMPONENT = "port-component";
    String PORT_COMPONENT_NAME = "port-component-name";

    /**
     * Web service port component names: WSDL service and port, MTOM and binding options, endpoint
     * interface and implementation bean, and servlet link.
     */
    String WSDL_SERVICE = "wsdl-service";
    String WSDL_PORT = "wsdl-port";

    String ENABLE_MTOM = "enable-mtom";
    String PROTOCOL_BINDING = "protocol-binding";

    String SERVICE_ENDPOINT_INTERFACE = "service-endpoint-interface";
    String SERVICE_IMPL_BEAN = "service-impl-bean";

    String SERVLET_LINK = "servlet-link";

    /**
     * Handler chain names. A chain can be narrowed by service name pattern, port name pattern or
     * protocol bindings before it lists its handlers.
     */
    String HANDLER_CHAINS = "handler-chains";
    String HANDLER_CHAIN = "handler-chain";
    String SERVICE_NAME_PATTERN = "service-name-pattern";
    String PORT_NAME_PATTERN = "port-name-pattern";
    String PROTOCOL_BINDINGS = "protocol-bindings";
    String HANDLER = "handler";
    String HANDLER_NAME = "handler-name";
    String HANDLER_CLASS = "handler-class";

    String SOAP_HEADER = "soap-header";
    String SOAP_ROLE = "soap-role";

    /**
     * SPECIFIC_EJB matches SPECIFIC_EJB_JAR above. The other fensalor roots each have distinct
     * values.
     */
    String SPECIFIC_EJB = "fensalor-ejb-jar";
    String SPECIFIC_WEB = "fensalor-web-app";
    String SPECIFIC_RA = "fensalor-ra";

    String SPECIFIC_CLIENT = "fensalor-client";



}
