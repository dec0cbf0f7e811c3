/*
 * Holds the settings for one pooled JDBC data source and moves them to and from a "datasource" XML
 * element. readXml fills the fields from attributes, nested property elements and an optional
 * remote-acl list, and writeXml emits them again, leaving out attributes that still hold their
 * defaults. The connection URL and the user and password properties are each kept twice: as plain
 * text for use, and as an "ENCRYPT*"-marked cipher form that writeXml picks when encryption is on.
 * The encrypt, resetAutoCommit and resetReadOnly flags stay null until set, so the is* methods
 * fall back to the DEFAULT_ constants and writeXml omits them.
 */
package com.fensalor.jdbc;

import com.fensalor.security.GroupImpl;
import com.fensalor.security.PrincipalImpl;
import com.fensalor.util.CryptUtil;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.Attributes;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.Locator;

public class DataSourceConfig {
	private String name;
	private String description;
	private String jndiName;
	private String driverClassName;
	private String driverClassPath;
	/**
	 * Null means not configured: isEncrypt then reports DEFAULT_ENCRYPT (true), and writeXml
	 * leaves the encrypt attribute out.
	 */
	private Boolean encrypt = null;
	private String connectionURL;
	/**
	 * Cipher form of connectionURL, including the "ENCRYPT*" marker; setConnectionURL keeps it in
	 * step with the plain URL.
	 */
	private String encryptedURL = null;
	/**
	 * Marked cipher form of the "user" property, maintained by setConnectionUserProperty.
	 */
	private String encryptedUser = null;
	/**
	 * Marked cipher form of the "password" property, maintained by setConnectionPasswordProperty.
	 */
	private String encryptedPwd =null;
	private String isolationLevel =null;
	/**
	 * User and password entries are held here in plain text, even when they were supplied in
	 * cipher form.
	 */
	private Properties connectionProps = new Properties();
	/**
	 * Starts empty rather than null, so writeXml emits no remote-acl element for a config that
	 * never had one.
	 */
	private Principal[] remoteACL = new Principal[0];
	
	/**
	 * These initial values match the fallbacks readXml passes to getInt and the values writeXml
	 * skips, so a default setting round-trips as an absent attribute.
	 */
	private int idleTimeout = 300;
	private int minWaitTime = 2;
	private int maxWaitTime = 60;
	private int minFreePoolSize = 5;
	private int maxFreePoolSize = 30;
	private int maxPoolSize = -1;
	private int initialPoolSize = 0;
	private Boolean resetAutoCommit = null;
	private Boolean resetReadOnly = null;
	private Boolean transactional = null;
	private boolean delayBind = false;
	private String oid=null;
	
	private int  maxStatements;
	private boolean   statementDriverPooling;
	
	/**
	 * One instance per config, used for every encrypt and decrypt of the URL, user and password.
	 */
	private CryptUtil cryptutil = new CryptUtil();
	 
	private static final boolean DEFAULT_ENCRYPT = true;
	private static final boolean DEFAULT_RESET_AUTOCOMMIT = true;
	private static final boolean DEFAULT_RESET_READONLY = false;
	/**
	 * Prepended to the configured oid by getMxBeanOID.
	 */
	private static final String OID_PREFIX ="1.3.6.1.4.1.6888.5.";
	
	private static final int DEFAULT_MAX_STATEMENTS = 0;
	private static final boolean DEFAULT_DRIVER_POOLING = false;
	
	public DataSourceConfig() {
		
	}

	/**
	 * Derives the JNDI name from the data source name, e.g. "orders" gives "jdbc/orders"; all
	 * other fields keep their defaults.
	 */
	public DataSourceConfig(String name) {
		this.name = name;
		this.jndiName = "jdbc/" + name;
	}

	/**
	 * The reader must be positioned at a datasource start tag; readXml consumes the whole element.
	 */
	public DataSourceConfig(XmlReader in) throws IOException, ScanException {
		readXml(in);
	}

	public String getName() {
		return name;
	}
	
	/**
	 * writeXml calls this to choose between the cipher and plain forms of the URL, user and
	 * password.
	 */
	public boolean isEncrypt() {
		if(encrypt == null) {
			return DEFAULT_ENCRYPT;
		}
		return encrypt.booleanValue();
	}
	
	/**
	 * Returns the raw value, null when never set; unlike isEncrypt it applies no default.
	 */
	public Boolean getEncrypt() {
		return encrypt;
	}
	
	public void setEncrypt(Boolean encrypt) {
		this.encrypt = encrypt;
	}
	
	/**
	 * While unset this reports DEFAULT_RESET_AUTOCOMMIT, which is true.
	 */
	public boolean isResetAutoCommit() {
		if(resetAutoCommit == null) {
			return DEFAULT_RESET_AUTOCOMMIT;
		}
		return resetAutoCommit.booleanValue();
	}
	
	public Boolean getResetAutoCommit() {
		return resetAutoCommit;
	}
	
	public void setResetAutoCommit(Boolean resetAutoCommit) {
		this.resetAutoCommit = resetAutoCommit;
	}
	
	/**
	 * While unset this reports DEFAULT_RESET_READONLY, which is false.
	 */
	public boolean isResetReadOnly() {
		if(resetReadOnly == null) {
			return DEFAULT_RESET_READONLY;
		}
		return resetReadOnly.booleanValue();
	}
	
	 /**
	  * Returns null, not the bare prefix, when no oid is set; otherwise e.g. an oid of "7" yields
	  * OID_PREFIX followed by "7".
	  */
	 public String getMxBeanOID(){
         String tmp = getOid();
         if (tmp != null){
             return OID_PREFIX.concat(tmp);
         }else{
             return null;
         }
     }
	 
	 public void setOid(String oid){
		 this.oid = oid;
	 }
	 
	 public String getOid(){
		 return this.oid;
	 }
	
	public Boolean getResetReadOnly() {
		return resetReadOnly;
	}
	
	public void setResetReadOnly(Boolean resetReadOnly) {
		this.resetReadOnly = resetReadOnly;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String desc) {
		description = desc;
	}

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String name) {
		jndiName = name;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public void setDriverClassName(String name) {
		driverClassName = name;
	}

	public String getDriverClassPath() {
		return driverClassPath;
	}

	public void setDriverClassPath(String classpath) {
		driverClassPath = classpath;
	}

	public String getConnectionURL() {
		return connectionURL;
	}

	/**
	 * Accepts plain text or a value starting with "ENCRYPT*". A plain URL is stored as given and
	 * its marked cipher form is computed; a marked value is decrypted into connectionURL and kept
	 * verbatim as encryptedURL. url must be non-null, since startsWith is called on it.
	 */
	public void setConnectionURL(String url) {
		if(!url.startsWith("ENCRYPT*")){
			connectionURL = url;
			encryptedURL = "ENCRYPT*" + cryptutil.getEncryptString(url);
		}else{
			// substring(8) drops exactly the "ENCRYPT*" marker, which is eight characters long.
			connectionURL = cryptutil.getDecryptString(url.substring(8));
			encryptedURL = url;
		}
	}

	public void setMaxStatements(int max) {
		this.maxStatements = max;
	}
	
	public int getMaxStatements() {
		return this.maxStatements;
	}
	
	public boolean getStatementDriverPooling() {
		return this.statementDriverPooling;
	}
	
	public void setStatementDriverPooling(boolean  newValue) {
		this.statementDriverPooling = newValue;
	}
	
	
   /**
    * Returns a copy, so changes by the caller do not reach this config.
    */
   public Properties getConnectionProperties() {
		return (Properties) connectionProps.clone();
	}

	public String getConnectionProperty(String name) {
		return connectionProps.getProperty(name);
	}

	/**
	 * "user" and "password" go through helpers that also keep their cipher forms; any other name
	 * is stored unchanged.
	 */
	public void setConnectionProperty(String name, String value) {
		if("password".equals(name)){
			setConnectionPasswordProperty(name,value);
		}else if ("user".equals(name)){
			setConnectionUserProperty(name,value);
		}else{
			connectionProps.setProperty(name, value);
		}
	}
	
	/**
	 * Same scheme as setConnectionURL: the property always ends up as plain text and encryptedUser
	 * holds the marked cipher form; value must be non-null.
	 */
	private void setConnectionUserProperty(String name,String value){
		if(!value.startsWith("ENCRYPT*")){
			connectionProps.setProperty(name, value);
			encryptedUser = "ENCRYPT*" + cryptutil.getEncryptString(value);
		}else{
			connectionProps.setProperty(name, cryptutil.getDecryptString(value.substring(8)));
			encryptedUser = value;
		}
	}
	
	/**
	 * Same scheme as for the user: the property holds plain text and encryptedPwd the marked
	 * cipher form.
	 */
	private void setConnectionPasswordProperty(String name,String value){
		if(!value.startsWith("ENCRYPT*")){
			connectionProps.setProperty(name, value);
			encryptedPwd = "ENCRYPT*" + cryptutil.getEncryptString(value);
		}else{
			connectionProps.setProperty(name, cryptutil.getDecryptString(value.substring(8)));
			encryptedPwd = value;
		}
	}

	/**
	 * For "password" the cipher form is dropped together with the plain entry.
	 */
	public void removeConnectionProperty(String name) {
		if (name.equals("password"))
			encryptedPwd = null;
		connectionProps.remove(name);
	}
	
	public void removeAllConnectionProperties() {
		connectionProps.clear();
		encryptedPwd = null;
	}

	/**
	 * Returns a copy, so callers cannot alter the stored list.
	 */
	public Principal[] getRemoteACL() {
		return remoteACL.clone();
	}

	/**
	 * Keeps a copy of the given array, so later changes to the caller's array have no effect here.
	 */
	public void setRemoteACL(Principal[] acl) {
		remoteACL = (acl == null) ? null : acl.clone();
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	/**
	 * Zero or negative values fall back to 300, e.g. setIdleTimeout(0) stores 300.
	 */
	public void setIdleTimeout(int seconds) {
		if (seconds <= 0)
			seconds = 300;
		idleTimeout = seconds;
	}

	public int getMinWaitTime() {
		return minWaitTime;
	}

	/**
	 * Negative values fall back to 2; zero is accepted.
	 */
	public void setMinWaitTime(int seconds) {
		if (seconds < 0)
			seconds = 2;
		minWaitTime = seconds;
	}

	public int getMaxWaitTime() {
		return maxWaitTime;
	}

	/**
	 * Negative values fall back to 60; zero is accepted.
	 */
	public void setMaxWaitTime(int seconds) {
		if (seconds < 0)
			seconds = 60;
		maxWaitTime = seconds;
	}

	public int getMinFreePoolSize() {
		return minFreePoolSize;
	}

	/**
	 * Negative values fall back to 5.
	 */
	public void setMinFreePoolSize(int size) {
		if (size < 0)
			size = 5;
		minFreePoolSize = size;
	}

	public int getMaxFreePoolSize() {
		return maxFreePoolSize;
	}

	/**
	 * Negative values fall back to 30.
	 */
	public void setMaxFreePoolSize(int size) {
		if (size < 0)
			size = 30;
		maxFreePoolSize = size;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	/**
	 * Any negative value becomes -1, the default, e.g. -5 is stored as -1.
	 */
	public void setMaxPoolSize(int size) {
		if (size < 0)
			size = -1;
		maxPoolSize = size;
	}

	public int getInitialPoolSize() {
		return initialPoolSize;
	}

	/**
	 * Negative values are raised to 0.
	 */
	public void setInitialPoolSize(int size) {
		if (size < 0)
			size = 0;
		initialPoolSize = size;
	}
	/**
	 * A null argument leaves the current value unchanged.
	 */
	public void setTransactional(Boolean transactional){
		if(transactional != null){
			this.transactional = transactional;
		}
	}
	/**
	 * Only the four java.sql.Connection isolation constant names are accepted; any other string
	 * leaves the previous value in place. isol must be non-null.
	 */
	public void setIsolationLevel(String isol){
		if (  isol.equals("TRANSACTION_READ_UNCOMMITTED")||
			  isol.equals("TRANSACTION_READ_COMMITTED")||
			  isol.equals("TRANSACTION_REPEATABLE_READ")||
			  isol.equals("TRANSACTION_SERIALIZABLE")){
			isolationLevel = isol;
		}
	}
	
	public boolean isDelayBind() {
		return delayBind;
	}

	public void setDelayBind(boolean delayBind) {
		this.delayBind = delayBind;
	}

	/**
	 * Consumes one complete datasource element. Attributes come first and are checked against
	 * attrnames before any field is set. Child elements must follow in order: an optional
	 * description, any number of property elements, then an optional remote-acl, and finally the
	 * end tag.
	 */
	public void readXml(XmlReader in) throws IOException, ScanException {
		Locator locator = in.getLocator();
		in.takeStart("datasource");
		Attributes atts = in.takeAttributes();
		atts.validate(locator, attrnames);
		name = atts.getValue("name");
		jndiName = atts.getValue("jndi-name");
		driverClassName = atts.getValue("driver-class");
		driverClassPath = atts.getValue("driver-classpath");
		oid = atts.getValue("oid");
		String url = atts.getValue("url");
		// The url attribute may carry the "ENCRYPT*" marker; setConnectionURL then decrypts it.
		setConnectionURL(url);

		// Numeric attributes are assigned directly, with the same defaults the field initialisers
		// use.
		idleTimeout = atts.getInt("idle-timeout", 300);
		minWaitTime = atts.getInt("min-wait-time", 2);
		maxWaitTime = atts.getInt("max-wait-time", 60);
		minFreePoolSize = atts.getInt("min-spare-connections", 5);
		maxFreePoolSize = atts.getInt("max-spare-connections", 30);
		maxPoolSize = atts.getInt("max-connections", -1);
		initialPoolSize = atts.getInt("initial-connections", 0);
		maxStatements = atts.getInt("max-statements", 0);
		statementDriverPooling = atts.getBoolean("statement-driver-pooling", false);
		
		// Each flag is set only when its attribute is present, so a missing one stays null.
		// Boolean.valueOf yields true only for "true", ignoring case; any other text gives false.
		String encryptStr = atts.getValue("encrypt");
		if(encryptStr != null) {
			setEncrypt(Boolean.valueOf(encryptStr));
		}
		String resetAutoCommitStr = atts.getValue("resetAutoCommit");
		if(resetAutoCommitStr != null) {
			setResetAutoCommit(Boolean.valueOf(resetAutoCommitStr));
		}
		String resetReadOnlyStr = atts.getValue("resetReadOnly");
		if(resetReadOnlyStr != null) {
			setResetReadOnly(Boolean.valueOf(resetReadOnlyStr));
		}
		
		description = in.peekLeaf("description");
		// Each property goes through setConnectionProperty, so marked user and password values are
		// decrypted on load.
		while (in.atStart("property")) {
			in.takeStart();
			String name = in.takeAttribute("name");
			String value = in.takeAttribute("value");
			setConnectionProperty(name, value);
			in.takeEnd();
		}
		// The children are user and group leaves in any order; users become PrincipalImpl, groups
		// GroupImpl, and any other tag aborts with ScanException.
		if (in.atStart("remote-acl")) {
			List<Principal> acl = Utils.newList();
			in.takeStart();
			while (!in.atEnd()) {
				String tag = in.peekStart();
				if (tag.equals("user")) {
					String user = in.takeLeaf("user");
					acl.add(new PrincipalImpl(user));
				} else if (tag.equals("group")) {
					String group = in.takeLeaf("group");
					acl.add(new GroupImpl(group));
				} else {
					throw new ScanException("Unexpected tag: " + tag);
				}
			}
			in.takeEnd();
			setRemoteACL(acl.toArray(new Principal[acl.size()]));
		}
		in.takeEnd("datasource");
	}

	/**
	 * Writes each attribute on its own line, skipping empty optional strings and values equal to
	 * their defaults, then the description, the properties and the remote-acl list.
	 */
	public void writeXml(XmlWriter out) throws IOException {
		out.writeStartTag("datasource");
		out.writeAttribute("name", name);
		out.writeln();
		out.indentPlus();
		out.writeAttribute("jndi-name", jndiName);
		out.writeln();
		out.writeAttribute("driver-class", driverClassName);
		out.writeln();
		if (driverClassPath != null && driverClassPath.length() > 0) {
			out.writeAttribute("driver-classpath", driverClassPath);
			out.writeln();
		}
		if (oid != null && oid.length() > 0) {
			out.writeAttribute("oid", oid);
			out.writeln();
		}
		
		// When encryption is on, including the unset default, the marked cipher form is written
		// instead of the plain URL.
		String tmp = isEncrypt() ? encryptedURL : connectionURL;
		if (tmp != null && tmp.length() > 0) {
			out.writeAttribute("url", tmp);
			out.writeln();
		}
		// Default values are skipped, e.g. an idleTimeout of 300 writes nothing, and readXml
		// restores 300 on load.
		if (idleTimeout != 300) {
			out.writeAttribute("idle-timeout", String.valueOf(idleTimeout));
			out.writeln();
		}
		if (minWaitTime != 2) {
			out.writeAttribute("min-wait-time", String.valueOf(minWaitTime));
			out.writeln();
		}
		if (maxWaitTime != 60) {
			out.writeAttribute("max-wait-time", String.valueOf(maxWaitTime));
			out.writeln();
		}
		if (minFreePoolSize != 5) {
			out.writeAttribute("min-spare-connections", String
					.valueOf(minFreePoolSize));
			out.writeln();
		}
		if (maxFreePoolSize != 30) {
			out.writeAttribute("max-spare-connections", String
					.valueOf(maxFreePoolSize));
			out.writeln();
		}
		if (maxPoolSize != -1) {
			out.writeAttribute("max-connections", String.valueOf(maxPoolSize));
			out.writeln();
		}
		if (initialPoolSize != 0) {
			out.writeAttribute("initial-connections", String.valueOf(initialPoolSize));
			out.writeln();
		}
		if(maxStatements !=0){
			out.writeAttribute("max-statements", String.valueOf(maxStatements));
			out.writeln();
		}
		if(statementDriverPooling != false){
			out.writeAttribute("statement-driver-pooling", String.valueOf(statementDriverPooling));
			out.writeln();
		}
		
		// Written only when set explicitly, so an unset flag keeps falling back to its default
		// after a reload.
		if(encrypt != null) {
			out.writeAttribute("encrypt", String.valueOf(encrypt));
			out.writeln();
		}
		
		if(resetAutoCommit != null) {
			out.writeAttribute("resetAutoCommit", String.valueOf(resetAutoCommit));
			out.writeln();
		}
		
		if(resetReadOnly != null) {
			out.writeAttribute("resetReadOnly", String.valueOf(resetReadOnly));
			out.writeln();
		}
		
		// Ends the indentation of the attribute lines before the child elements are written.
		out.indentMinus();
		if (description != null) {
			out.writeTaggedText("description", description);
		}
		
		// Entries come out in Properties iteration order. User and password are replaced by their
		// cipher forms when encryption is on and a cipher form exists.
		for (Map.Entry<Object, Object> e : connectionProps.entrySet()) {
			String name = (String) e.getKey();
			String value = (String) e.getValue();
			out.writeStartTag("property");
			out.writeAttribute("name", name);
			if(name.equals("password") && isEncrypt() && encryptedPwd != null){
					value = encryptedPwd;
			}else if(name.equals("user") && isEncrypt() && encryptedUser != null){
					value = encryptedUser;
			}
			out.writeAttribute("value", value);
			out.writeEndTag("property");
		}
		if (remoteACL != null && remoteACL.length > 0) {
			out.writeStartTag("remote-acl");
			for (Principal prin : remoteACL) {
				// Group is tested first because a Group is also a Principal; only the name is
				// written, not the members.
				if (prin instanceof Group) {
					out.writeTaggedText("group", prin.getName());
				} else {
					out.writeTaggedText("user", prin.getName());
				}
			}
			out.writeEndTag("remote-acl");
		}
		out.writeEndTag("datasource");
		out.writeln();
	}

	/**
	 * Every attribute readXml accepts; validate checks against this list, so a new attribute must
	 * be added here as well as in readXml and writeXml.
	 */
	private static String[] keys = { "name", "jndi-name", "driver-class",
		"driver-classpath", "oid", "url", "encrypt","resetAutoCommit",
		"resetReadOnly", "idle-timeout",
		"min-wait-time", "max-wait-time", "min-spare-connections",
		"max-spare-connections", "max-connections", "initial-connections",
		"max-statements", "statement-driver-pooling"};

	private static List<String> attrnames = Arrays.asList(keys);
}
