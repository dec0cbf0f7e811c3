/*
 * Turns one admin request into one JSON reply: handle sends the logon path to authToken and sends
 * any other path, once checkToken accepts its bearer token, through operation to the method for
 * that path, then wraps the result or maps the thrown error to a status. Issued tokens sit in one
 * in-memory map with their expiry times, shared by all requests to this instance. Data source,
 * service and thread pool changes go through the MBean server from Config. logging.xml and
 * vm.options are loaded, edited and saved afresh on each request, and those edits are static
 * synchronized so they run one at a time.
 */
package com.fensalor.tools.open.api.server;

import com.fensalor.com.google.gson.Gson;
import com.fensalor.com.google.gson.GsonBuilder;
import com.fensalor.com.google.gson.JsonSyntaxException;
import com.fensalor.logging.Logger;
import com.fensalor.security.GroupImpl;
import com.fensalor.security.PrincipalImpl;
import com.fensalor.security.Security;
import com.fensalor.security.auth.login.PasswordCredential;
import com.fensalor.security.realm.SecurityRealm;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.tools.open.api.CommandLineUtil;
import com.fensalor.tools.open.api.EncryptUtil;
import com.fensalor.util.StringManager;

import java.io.File;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.JMRuntimeException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The operations behind /admin/open/api/** that the tools in com.fensalor.tools.open.api call.
 * Every reply is JSON {"code", "message", "data"} with the code also as the HTTP status. Except
 * for auth/authToken, a request needs the token that auth/authToken gave, in the header
 * "Authorization: Bearer &lt;token&gt;", unless vm.options sets openapi.auth.enabled=false. The
 * work is done through the MBeans of the services and the domain's config files.
 */
public class OpenApi {
    private static final StringManager sm = StringManager.getManager();
    private static final Logger log = Logger.getLogger("openapi");
    /**
     * 30 minutes in milliseconds: 30 * 60 * 1000 = 1,800,000; a token is not renewed by use.
     */
    private static final long TOKEN_LIFETIME = 30 * 60 * 1000L;
    private static final String ADMIN_GROUP = "administrators";
    /**
     * Request fields copied as MBean attributes; setAttributes capitalizes each one, so "jndiName"
     * sets JndiName.
     */
    private static final String[] DATASOURCE_ATTRS = { "jndiName", "driverClassName", "connectionURL",
        "idleTimeout", "maxPoolSize", "maxFreePoolSize", "minFreePoolSize", "maxWaitTime", "minWaitTime",
        "initialPoolSize" };
    /**
     * Pairs of request field and connection property name; for example the field "userName" sets
     * the property "user".
     */
    private static final String[][] DATASOURCE_PROPS = { { "userName", "user" }, { "password", "password" },
        { "testCommand", "test-command" }, { "testBeforeReused", "test-before-reused" },
        { "stmtCacheSize", "stmt-cache-size" }, { "preFetchSize", "pre-fetch-size" } };

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    /** Token -> time it expires. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();

    /**
     * The HTTP status and the JSON text to send; the status always equals the "code" field in the
     * body.
     */
    public static class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Carries a chosen HTTP status back to handle, which replies with it; any other exception
     * becomes a 500.
     */
    static class ApiException extends Exception {
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * @param path the path below /open/api, e.g. "/auth/authToken"
     * @param params the query and form fields
     * @param body the JSON body, or null
     * @param authorization the Authorization header, or null
     */
    public Reply handle(String path, Map<String, String[]> params, String body, String authorization) {
        try {
            Object data;
            // Only the logon path skips the token check.
            if ("/auth/authToken".equals(path)) {
                data = authToken(json(body));
            } else {
                checkToken(authorization);
                // String.valueOf turns a null path into "null", which reaches the default case and
                // gives a 404.
                data = operation(String.valueOf(path), params, body);
            }
            // LinkedHashMap keeps code, message and data in that order in the JSON.
            Map<String, Object> reply = new LinkedHashMap<String, Object>();
            reply.put("code", 200);
            reply.put("message", "success");
            reply.put("data", data);
            return new Reply(200, gson.toJson(reply));
        } catch (ApiException ex) {
            return error(ex.status, ex.getMessage());
        } catch (Exception ex) {
            Throwable t = ex;
            // JMX wrappers are unwrapped down to the first cause that is not one, so a failing
            // MBean call is logged and reported by its own exception rather than by the wrapper.
            while ((t instanceof JMException || t instanceof JMRuntimeException) && t.getCause() != null)
                t = t.getCause();
            log.error(sm.get("openapi.failed", path), t);
            // String.valueOf of a Throwable gives its class name and, when present, its message.
            return error(500, String.valueOf(t));
        }
    }

    private Reply error(int status, String message) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("code", status);
        reply.put("message", message);
        return new Reply(status, gson.toJson(reply));
    }

    /**
     * Maps each path to its action; most actions return null, while data source creation and the
     * vm.options edits return data.
     */
    private Object operation(String path, Map<String, String[]> params, String body) throws Exception {
        switch (path) {
        case "/datasource/createDataSource":
            return createDataSource(params);
        case "/datasource/updateDataSource":
            return updateDataSource(params);
        case "/datasource/removeDS":
            // The lifecycle paths run the no-argument MBean operation of that name on the resource
            // whose Name attribute matches dsName.
            return invoke(dataSource(need(params, "dsName")), "remove");
        case "/datasource/startDS":
            return invoke(dataSource(need(params, "dsName")), "start");
        case "/datasource/stopDS":
            return invoke(dataSource(need(params, "dsName")), "stop");
        case "/datasource/restartDS":
            return invoke(dataSource(need(params, "dsName")), "restart");
        case "/aasconfig/http/modifyHttpConfig":
            // The JSON body's keys become attributes of that service's MBean, and the service
            // config is saved afterwards.
            return configureService("Web", json(body));
        case "/aasconfig/http/updateHttpSession":
            return configureService("HttpSession", json(body));
        case "/aasconfig/http/modifyHttpSessionStore":
            return configureService("HttpSessionStore", json(body));
        case "/aasconfig/threadpool/startPool":
            return invoke(threadPool(need(params, "poolName")), "start");
        case "/aasconfig/threadpool/stopPool":
            return invoke(threadPool(need(params, "poolName")), "stop");
        case "/aasconfig/threadpool/restartPool":
            return invoke(threadPool(need(params, "poolName")), "restart");
        case "/aasconfig/threadpool/updateHandler":
            return updateThreadPool(params);
        case "/logconfig/fastSaveGloLogger":
            return fastSaveLoggers(need(params, "checkValues"));
        case "/logconfig/saveLogConfig":
            return saveLogger(need(params, "operateType"), json(body));
        case "/logconfig/saveGlobalLogConfig":
            return saveGlobalHandlers(json(body));
        case "/logconfig/delLogger":
            return deleteLogger(need(params, "logName"));
        case "/sysconfig/sysparam/savevm":
            return saveVm(params);
        case "/sysconfig/sysparam/setdefault":
            return defaultVm();
        case "/sysconfig/sysparam/delops":
            return deleteOptions(need(params, "ids"));
        case "/sysconfig/sysparam/addops":
            return addOption(need(params, "key"), param(params, "value"));
        default:
            throw new ApiException(404, sm.get("openapi.notFound", path));
        }
    }

    // ----- token -----

    private Map<String, String> authToken(Map<String, Object> req) throws Exception {
        // The body is {"data": Base64 cipher text, "spec": IV}, and both must be strings.
        Object data = req.get("data"), spec = req.get("spec");
        if (!(data instanceof String) || !(spec instanceof String))
            throw new ApiException(400, sm.get("openapi.badAuthRequest"));
        // The key comes from vm.options, with CommandLineUtil.key as the fallback; the client must
        // encrypt with the same key.
        String key = vmOptions().settings().getProperty(CommandLineUtil.OPENAPI_ENCRYPT_KEY, CommandLineUtil.key);
        String text;
        try {
            text = EncryptUtil.decrypt((String) data, key, (String) spec);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new ApiException(401, sm.get("openapi.authFailed"));
        }
        // "user|password|"
        int first = text.indexOf('|'), last = text.lastIndexOf('|');
        // The last '|' ends the password, so the password may hold '|' itself: "admin|se|cret|"
        // gives first = 5 and last = 13, so the user is "admin" and the password "se|cret"; text
        // with a single '|' is refused.
        if (first < 0 || last <= first)
            throw new ApiException(401, sm.get("openapi.authFailed"));
        String user = text.substring(0, first);
        String password = text.substring(first + 1, last);
        // With no realm or a failed logon, principal stays null and the request is refused.
        SecurityRealm realm = SecurityRealm.getRealm(null);
        Principal principal = (realm == null) ? null
            : realm.authenticate(user, new PasswordCredential(user, password.toCharArray()));
        if (principal == null || !isAdmin(realm, principal)) {
            log.notice(user + ": open API logon refused");
            throw new ApiException(401, sm.get("openapi.authFailed"));
        }
        long now = System.currentTimeMillis();
        // Expired tokens leave the map only here, at each successful logon; checkToken just
        // refuses them.
        tokens.values().removeIf(expires -> expires < now);
        byte[] b = new byte[24];
        random.nextBytes(b);
        // 24 random bytes are read as a non-negative number and written in base 36; leading zero
        // bytes make the token shorter, so its length varies.
        String token = new BigInteger(1, b).toString(36);
        tokens.put(token, now + TOKEN_LIFETIME);
        return Collections.singletonMap("token", token);
    }

    /** As the JMX adaptors allow: the administrator or a member of the administrators group. */
    private static boolean isAdmin(SecurityRealm realm, Principal principal) {
        if (principal.getName().equals(Security.ADMIN.getName()))
            return true;
        Group group = realm.getGroup(ADMIN_GROUP);
        return group != null && group.isMember(principal);
    }

    private void checkToken(String authorization) throws Exception {
        // A fresh VmOptions is built for each request. The value defaults to "true", and any other
        // value, such as "yes", turns the check off, since parseBoolean accepts only "true" in any
        // case.
        String enabled = vmOptions().settings().getProperty(CommandLineUtil.OPENAPI_AUTH_ENABLED, "true");
        if (!Boolean.parseBoolean(enabled))
            return;
        String token = (authorization != null && authorization.startsWith("Bearer "))
            ? authorization.substring(7).trim() : null;
        Long expires = (token == null) ? null : tokens.get(token);
        // An unknown, missing or expired token gives 401.
        if (expires == null || expires < System.currentTimeMillis())
            throw new ApiException(401, sm.get("openapi.badToken"));
    }

    // ----- request data -----

    private Map<String, Object> json(String body) throws ApiException {
        // A missing or blank body gives an empty map, so callers see absent fields as null.
        if (body == null || body.trim().length() == 0)
            return new HashMap<String, Object>();
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = gson.fromJson(body, Map.class);
            return map;
        } catch (JsonSyntaxException | ClassCastException ex) {
            throw new ApiException(400, sm.get("openapi.badJson", ex.getMessage()));
        }
    }

    private static String param(Map<String, String[]> params, String name) {
        String[] values = params.get(name);
        // Only the first value of a repeated field counts.
        return (values == null || values.length == 0) ? null : values[0];
    }

    private static String need(Map<String, String[]> params, String name) throws ApiException {
        String value = param(params, name);
        // An empty value counts as missing.
        if (value == null || value.length() == 0)
            throw new ApiException(400, sm.get("openapi.missing", name));
        return value;
    }

    // ----- MBeans -----

    private static MBeanServer mbs() {
        return Config.getMBeanServer();
    }

    private static Object invoke(ObjectName name, String op) throws Exception {
        // The operation's return value is dropped, so the reply's data is null.
        mbs().invoke(name, op, new Object[0], new String[0]);
        return null;
    }

    private static ObjectName registered(ObjectName name) throws ApiException {
        // Turns an unknown MBean into a 404 instead of a JMX error that would give a 500.
        if (!mbs().isRegistered(name))
            throw new ApiException(404, sm.get("openapi.noMBean", name));
        return name;
    }

    /**
     * Sets writable attributes from values; a key names the attribute with its first letter in
     * either case ("maxThreads" for MaxThreads). Values are converted to the attribute's type.
     */
    private static void setAttributes(ObjectName name, Map<String, ?> values) throws Exception {
        MBeanAttributeInfo[] infos = mbs().getMBeanInfo(name).getAttributes();
        for (Map.Entry<String, ?> e : values.entrySet()) {
            // For example "maxThreads" becomes "MaxThreads"; keys are applied in map order and
            // each is set at once, so an error stops at its key with the earlier keys already set.
            String attr = Character.toUpperCase(e.getKey().charAt(0)) + e.getKey().substring(1);
            MBeanAttributeInfo info = null;
            for (MBeanAttributeInfo i : infos) {
                if (i.getName().equals(attr) && i.isWritable())
                    info = i;
            }
            // A read-only or unknown attribute is refused with 400.
            if (info == null)
                throw new ApiException(400, sm.get("openapi.noAttribute", e.getKey(), name));
            mbs().setAttribute(name, new Attribute(attr, convert(e.getKey(), e.getValue(), info.getType())));
        }
    }

    private static Object convert(String key, Object value, String type) throws ApiException {
        // A whole Double from JSON loses its fraction first: 200.0 becomes "200" and converts to
        // Integer 200, while 1.5 stays "1.5" and fails as an int with 400.
        String s = (value instanceof Double && (Double) value == Math.rint((Double) value))
            ? String.valueOf(((Double) value).longValue()) : String.valueOf(value);
        try {
            switch (type) {
            case "int": case "java.lang.Integer":
                return Integer.valueOf(s);
            case "long": case "java.lang.Long":
                return Long.valueOf(s);
            case "boolean": case "java.lang.Boolean":
                // Boolean.valueOf gives true only for "true" in any case; any other text gives
                // false.
                return Boolean.valueOf(s);
            case "java.lang.String":
                return s;
            default:
                // Attribute types other than int, long, boolean and String are refused.
                throw new ApiException(400, sm.get("openapi.badValue", key, value));
            }
        } catch (NumberFormatException ex) {
            throw new ApiException(400, sm.get("openapi.badValue", key, value));
        }
    }

    private static Map<String, Object> firstValues(Map<String, String[]> params, String... names) {
        // Keeps only the fields present in params, in the order of names, as Strings for convert;
        // an empty field is kept and fails later if its attribute is numeric.
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (String n : names) {
            if (param(params, n) != null)
                values.put(n, param(params, n));
        }
        return values;
    }

    /** Writes fensalor.conf with the services' current attributes. */
    private static void saveServiceConfig() throws Exception {
        Config.getServiceManager().saveConfig();
    }

    // ----- datasource -----

    private static ObjectName findDataSource(String name) throws Exception {
        // Scans every JDBCResource MBean and compares its Name attribute; null means none matches.
        for (ObjectName on : mbs().queryNames(new ObjectName("j2ee:j2eeType=JDBCResource,*"), null)) {
            if (name.equals(mbs().getAttribute(on, "Name")))
                return on;
        }
        return null;
    }

    private static ObjectName dataSource(String name) throws Exception {
        ObjectName on = findDataSource(name);
        if (on == null)
            throw new ApiException(404, sm.get("openapi.noDataSource", name));
        return on;
    }

    private Object createDataSource(Map<String, String[]> params) throws Exception {
        String name = need(params, "name");
        // These two are only checked for presence here; configureDataSource applies them through
        // DATASOURCE_ATTRS.
        need(params, "connectionURL");
        need(params, "driverClassName");
        // 409 when a data source of that name already exists.
        if (findDataSource(name) != null)
            throw new ApiException(409, sm.get("openapi.dataSourceExists", name));
        ObjectName jdbc = registered(Service.createServiceName("JDBC"));
        // addJdbcResource returns the ObjectName of the new resource, which is then configured and
        // started.
        ObjectName on = (ObjectName) mbs().invoke(jdbc, "addJdbcResource", new Object[] { name },
                                                  new String[] { String.class.getName() });
        configureDataSource(on, params);
        invoke(on, "start");
        // The reply's data is the resulting JNDI name.
        return Collections.singletonMap("jndiName", mbs().getAttribute(on, "JndiName"));
    }

    private Object updateDataSource(Map<String, String[]> params) throws Exception {
        ObjectName on = dataSource(need(params, "name"));
        configureDataSource(on, params);
        // a running data source takes the change by a restart, which also saves datasources.xml
        if (Integer.valueOf(1).equals(mbs().getAttribute(on, "State")))
            invoke(on, "restart");
        // A data source in any other state keeps the new settings without a restart.
        return null;
    }

    private static void configureDataSource(ObjectName on, Map<String, String[]> params) throws Exception {
        setAttributes(on, firstValues(params, DATASOURCE_ATTRS));
        String[] classPath = params.get("driverClassPath");
        if (classPath != null)
            mbs().setAttribute(on, new Attribute("DriverClassPath", String.join(File.pathSeparator, classPath)));
        // Each property is set only when its field is present, since setConnectionProperty skips
        // null.
        for (String[] p : DATASOURCE_PROPS)
            setConnectionProperty(on, p[1], param(params, p[0]));
        String jta = param(params, "supprotJTA");
        if (jta != null)
            setConnectionProperty(on, "transaction-support", Boolean.parseBoolean(jta) ? "local" : "no");
        // Sets one free-form property by name and value; without pValue nothing is set.
        if (param(params, "pName") != null)
            setConnectionProperty(on, param(params, "pName"), param(params, "pValue"));
        // Either field replaces the whole ACL, so sending only users gives an ACL with just those
        // users.
        if (params.containsKey("users") || params.containsKey("groups")) {
            List<Principal> acl = new ArrayList<Principal>();
            for (String u : params.getOrDefault("users", new String[0]))
                acl.add(new PrincipalImpl(u));
            for (String g : params.getOrDefault("groups", new String[0]))
                acl.add(new GroupImpl(g));
            mbs().setAttribute(on, new Attribute("RemoteACL", acl.toArray(new Principal[acl.size()])));
        }
    }

    private static void setConnectionProperty(ObjectName on, String name, String value) throws Exception {
        if (value != null) {
            mbs().invoke(on, "setConnectionProperty", new Object[] { name, value },
                         new String[] { String.class.getName(), String.class.getName() });
        }
    }

    // ----- http server, sessions -----

    private static Object configureService(String service, Map<String, Object> values) throws Exception {
        setAttributes(registered(Service.createServiceName(service)), values);
        saveServiceConfig();
        return null;
    }

    // ----- thread pools -----

    private static ObjectName threadPool(String name) throws Exception {
        // The pool name goes into the ObjectName text as is, so a name holding ',' or '=' does not
        // parse as an ObjectName and gives a 500.
        return registered(new ObjectName("fensalor:service=ThreadPool,name=" + name));
    }

    private static Object updateThreadPool(Map<String, String[]> params) throws Exception {
        // The pool is read from "threadPoolName", not from "poolName" as on the start, stop and
        // restart paths.
        setAttributes(threadPool(need(params, "threadPoolName")), firstValues(params, "minSpareThreads",
            "maxSpareThreads", "maxThreads", "maxQueueSize", "idleTimeout", "priority"));
        saveServiceConfig();
        return null;
    }

    // ----- logging -----

    private static LogConfig logConfig() throws Exception {
        // A new LogConfig per request, so each edit starts from the file as it is on disk.
        return new LogConfig(Config.getFile("config/logging.xml"));
    }

    /** checkValues: "logger=LEVEL,logger2=LEVEL2". */
    private static synchronized Object fastSaveLoggers(String checkValues) throws Exception {
        LogConfig config = logConfig();
        // For example "com.a=FINE, com.b=INFO" sets com.a to FINE and com.b to INFO; names and
        // levels are trimmed.
        for (String item : checkValues.split(",")) {
            int eq = item.indexOf('=');
            // An item without '=', or with nothing before it, is refused with 400.
            if (eq <= 0)
                throw new ApiException(400, sm.get("openapi.badValue", "checkValues", item));
            setLogger(config, item.substring(0, eq).trim(), item.substring(eq + 1).trim(), null);
        }
        // Reached only after every item has passed; a failing item leaves the file unchanged,
        // while the live levels of earlier items are already set.
        config.save();
        return null;
    }

    private static void setLogger(LogConfig config, String name, String level, String useParent) throws ApiException {
        try {
            config.setLogger(name, level, useParent);
        } catch (IllegalArgumentException | NullPointerException ex) {
            throw new ApiException(400, sm.get("openapi.badValue", "level", level));
        }
    }

    /** operateType "add" or "update"; body {"name", "level", "useParentHandlers"}. */
    private static synchronized Object saveLogger(String operateType, Map<String, Object> body) throws Exception {
        Object name = body.get("name");
        if (!(name instanceof String))
            throw new ApiException(400, sm.get("openapi.missing", "name"));
        LogConfig config = logConfig();
        // Checked in this order: an existing logger under add is 409, a missing one under update
        // is 404, and any other operateType is 400.
        if (operateType.equals("add") && config.hasLogger((String) name))
            throw new ApiException(409, sm.get("openapi.loggerExists", name));
        if (operateType.equals("update") && !config.hasLogger((String) name))
            throw new ApiException(404, sm.get("openapi.noLogger", name));
        if (!operateType.equals("add") && !operateType.equals("update"))
            throw new ApiException(400, sm.get("openapi.badValue", "operateType", operateType));
        Object useParent = body.get("useParentHandlers");
        // A missing level becomes "null", which Level.parse refuses with 400; a JSON boolean
        // useParentHandlers arrives as a Boolean and is passed on as "true" or "false".
        setLogger(config, (String) name, String.valueOf(body.get("level")), useParent == null ? null : useParent.toString());
        config.save();
        return null;
    }

    /** body {"handler class": {"property": value, ...}, ...} for the global handlers. */
    private static synchronized Object saveGlobalHandlers(Map<String, Object> body) throws Exception {
        LogConfig config = logConfig();
        for (Map.Entry<String, Object> e : body.entrySet()) {
            // Each handler entry must be a JSON object of properties.
            if (!(e.getValue() instanceof Map))
                throw new ApiException(400, sm.get("openapi.badValue", e.getKey(), e.getValue()));
            @SuppressWarnings("unchecked")
            Map<String, Object> props = (Map<String, Object>) e.getValue();
            // JSON numbers arrive as Double, so a value of 5 is written as "5.0".
            config.setHandler(e.getKey(), props);
        }
        config.save();
        return null;
    }

    private static synchronized Object deleteLogger(String name) throws Exception {
        LogConfig config = logConfig();
        // 404 when no top-level logger has that name.
        if (!config.removeLogger(name))
            throw new ApiException(404, sm.get("openapi.noLogger", name));
        config.save();
        return null;
    }

    // ----- vm.options -----

    private static VmOptions vmOptions() throws Exception {
        return new VmOptions(Config.getFile("config/vm.options"));
    }

    private static synchronized Object saveVm(Map<String, String[]> params) throws Exception {
        VmOptions vm = vmOptions();
        for (String opt : new String[] { "xms", "xmx", "xmn" }) {
            String value = param(params, opt);
            // For example "xms" gives the prefix "-Xms", so xms=512m writes "-Xms512m" in place of
            // the line starting with "-Xms".
            String prefix = "-X" + opt.substring(1);
            if (value != null)
                vm.replace(l -> l.trim().startsWith(prefix), prefix + value);
        }
        String gc = param(params, "gc");
        if (gc != null)
            vm.replace(l -> l.trim().matches("-XX:\\+Use\\w*GC"), "-XX:+Use" + gc + "GC");
        String details = param(params, "details");
        if (details != null)
            vm.replace(l -> l.trim().startsWith("-Xlog:gc"), Boolean.parseBoolean(details) ? "-Xlog:gc*" : null);
        vm.save();
        // The reply carries vm.options() as it stands after the save.
        return vm.options();
    }

    private static synchronized Object defaultVm() throws Exception {
        VmOptions vm = vmOptions();
        vm.resetOptions();
        vm.save();
        return vm.options();
    }

    /** ids: keys of lines, comma-separated, e.g. "-Dfoo,-Xss". */
    private static synchronized Object deleteOptions(String ids) throws Exception {
        VmOptions vm = vmOptions();
        // Each id is trimmed, so "-Dfoo, -Xss" works too, and null is passed as the new line.
        for (String id : ids.split(","))
            vm.replaceKey(id.trim(), null);
        vm.save();
        return vm.options();
    }

    /** Sets the line "key=value" (or "key" with no value), replacing a line with that key. */
    private static synchronized Object addOption(String key, String value) throws Exception {
        VmOptions vm = vmOptions();
        // An empty or missing value gives the bare key: key "-Xss" alone writes "-Xss", while key
        // "-Dfoo" with value "bar" writes "-Dfoo=bar".
        vm.replaceKey(key, (value == null || value.length() == 0) ? key : key + "=" + value);
        vm.save();
        return vm.options();
    }
}
