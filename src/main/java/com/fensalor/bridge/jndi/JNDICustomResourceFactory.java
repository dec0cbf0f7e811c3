/*
 * Builds the objects behind custom JNDI resources when a Reference from JNDICustomResource is
 * resolved. getObjectInstance takes the JNDIResourceConfig out of the reference, and newInstance
 * then picks one of three paths. It looks the object up in another naming context when a provider
 * URL and a remote name are set. Otherwise it parses a primitive, wrapper or String value, or it
 * constructs a class by reflection and fills its declared fields from the bridge properties.
 * Singleton results are kept in a static map keyed by JNDI name, shared by every factory instance
 * until removeObject drops the entry.
 */
package com.fensalor.bridge.jndi;

import com.fensalor.logging.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class JNDICustomResourceFactory implements ObjectFactory {
	private Logger log = Logger.getLogger("service.JNDICustomResourceFactory");

	/**
	 * Static, so every factory instance sees the same singletons; ConcurrentHashMap rejects null
	 * keys, which is why removeObject checks for null.
	 */
	private static ConcurrentHashMap<String,Object> cacheObjects = new ConcurrentHashMap<String,Object>();

	@Override
	public Object getObjectInstance(Object refObj, Name name, Context ctx, Hashtable env) throws Exception {
		// These casts sit outside any try, so a reference without a config address, or with other
		// content there, fails the lookup with an exception instead of returning null.
		Reference ref = (Reference) refObj;
		Object cons = ref.get(JNDICustomResource.CONFIG_KEY).getContent();
		return newInstance((JNDIResourceConfig) cons);
	}

	private Object newInstance(JNDIResourceConfig config) {

		Object result = null;
		// A cached singleton is returned before any other config check, so config changes under
		// the same JNDI name take effect only after removeObject.
		if (config.isSingleton()) {
			result = cacheObjects.get(config.getJndiName());
			if (result != null) {
				return result;
			}
		}
		String resouseType = config.getResourceType();
		// A missing or empty type yields null with only a warning, and that null is not cached.
		if (resouseType == null||resouseType.equals("")) {
			log.warning(config.getJndiName().concat("'s ResourceType is Null."));
			return null;
		}
		try {
			// remote lookup when both provider url and remote name are configured
			if(null!=config.getBridgeProperties().get("java.naming.provider.url")
					&&null!=config.getBridgeProperties().get(JNDIResourceConfig.FENSALOR_JNDI_RESOURCE_REMOTE_NAME)){
				// Every bridge property except the remote name goes into the environment of the
				// new InitialContext. The looked-up object is returned straight from inside the
				// try, so it bypasses the singleton cache below.
				Hashtable<String,String> env = new Hashtable<String,String>();
				for(Object obj:config.getBridgeProperties().keySet()){
					env.put((String)obj, (String)config.getBridgeProperties().get(obj));
				}
				env.remove(JNDIResourceConfig.FENSALOR_JNDI_RESOURCE_REMOTE_NAME);
				// Without an initial factory, the Fensalor naming context factory is used.
				if(null==env.get("java.naming.factory.initial"))
					env.put("java.naming.factory.initial", JNDIResourceConfig.FENSALOR_NAMING_JNDI_INIT_CONTEXT);
				javax.naming.InitialContext context = new javax.naming.InitialContext(env);
				result = context.lookup(config.getBridgeProperties().get(JNDIResourceConfig.FENSALOR_JNDI_RESOURCE_REMOTE_NAME).toString().trim());
				return result;
			}
			// simpleValue returns null for types it does not parse, which routes any other class
			// name to reflection.
			Object obj = simpleValue(config);
			if(obj!=null){
				result = obj;
			}else{
				List<String[]> constructList = config.getConstructProperties();
				Class cls = Class.forName(resouseType);
				int size = constructList.size();
				// Argument order in the config is parameter order, and getConstructor needs an
				// exact match, so "int" and "java.lang.Integer" select different constructors. For
				// args {int,8080} and {java.lang.String,local}, this calls Type(int, String) with
				// 8080 and "local".
				if(size!=0){
					Class[] conscls = new Class[size];
					Object[] objs = new Object[size];
					for (int i=0;i<size;i++) {
						String[] tmp = constructList.get(i);
						conscls[i] = toClass(tmp[0]);
						objs[i] = toObject(conscls[i], tmp[1]);
					}
					Constructor construct = cls.getConstructor(conscls);
					result = construct.newInstance(objs);
				}else {
					// Without args, the class needs a public no-argument constructor.
					result = cls.newInstance();
				}
				// Bridge properties are applied only on this reflection path, after construction.
				updateInstance(config, cls, result);
			}

		} catch (Throwable e) {
			// Any failure, including class loading, constructor or parse errors, is logged under
			// the JNDI name and yields null; null is never cached, so the next lookup tries again.
			log.error(config.getJndiName(),e);
			result = null;
		}
		// Only successful singleton results are stored.
		if (config.isSingleton() && result != null) {
			cacheObjects.put(config.getJndiName(), result);
		}
		return result;
	}

	/**
	 * The value comes from the first constructor arg if there is one, else from the bridge
	 * property "value"; further args are ignored. Types match by primitive or wrapper name, so
	 * "int" and "java.lang.Integer" both give an Integer. Example: type java.lang.Long with value
	 * "42" gives Long 42.
	 */
	private Object simpleValue(JNDIResourceConfig config){
		String resouseType = config.getResourceType();
		List<String[]> list = config.getConstructProperties();
		String value = null;
		if(list.size()>0){
			String[] tmp = list.get(0);
			value = tmp!=null?tmp[1]:null;
		}
		if(value==null){
			Object obj = config.getBridgeProperties().get("value");
			value = obj!=null?(String)obj:null;
		}
		if(value == null){
			return null;
		}
		Object result = null;
		if (resouseType.equals("int")
				|| resouseType.equals("java.lang.Integer")) {
			result = Integer.parseInt(value);
		} else if (resouseType.equals("boolean")
				|| resouseType.equals("java.lang.Boolean")) {
			result = Boolean.parseBoolean(value);
		} else if (resouseType.equals("float")
				|| resouseType.equals("java.lang.Float")) {
			result = Float.parseFloat(value);
		} else if (resouseType.equals("double")
				|| resouseType.equals("java.lang.Double")) {
			result = Double.parseDouble(value);
		} else if (resouseType.equals("long")
				|| resouseType.equals("java.lang.Long")) {
			result = Long.parseLong(value);
		} else if (resouseType.equals("short")
				|| resouseType.equals("java.lang.Short")) {
			result = Short.parseShort(value);
		} else if (resouseType.equals("char")
				|| resouseType.equals("java.lang.Character")) {
			// Only the first character is kept; an empty string throws, and newInstance catches
			// that.
			result = new Character(value.charAt(0));
		} else if (resouseType.equals("byte")
				|| resouseType.equals("java.lang.Byte")) {
			// The byte is the first byte of the value's default-charset encoding, not a parsed
			// number.
			result = value.getBytes()[0];
		} else if (resouseType.equals("java.lang.String")) {
			result = value;
		}
		return result;
	}

	/**
	 * Sets each bridge property whose name matches a field declared by the class itself, since
	 * getDeclaredField does not find inherited fields; private fields are made accessible. The
	 * string is converted by the field's type, and any other type receives the raw String.
	 * Failures are logged per key and the loop goes on, so one bad property does not stop the
	 * rest.
	 */
	private void updateInstance(JNDIResourceConfig config,Class cls, Object result){
		Properties pro = config.getBridgeProperties();
		Set<Object> keys = pro.keySet();
		for(Object key0:keys){
			try{
				String key = (String)key0;
				String value = (String)pro.get(key);
				Field field = null;
				try {
					field = cls.getDeclaredField(key);
				} catch (Exception e) {
					log.error("failed to get property ", e);
				}
				if (null == field) {
					continue;
				}
				field.setAccessible(true);
				Class fcls = field.getType();
				if (fcls.getName().equals("int")
						|| fcls.getName().equals("java.lang.Integer")) {
					field.set(result,Integer.parseInt(value));
				} else if (fcls.getName().equals("boolean")
						|| fcls.getName().equals("java.lang.Boolean")) {
					field.set(result,Boolean.parseBoolean(value));
				} else if (fcls.getName().equals("float")
						|| fcls.getName().equals("java.lang.Float")) {
					field.set(result,Float.parseFloat(value));
				} else if (fcls.getName().equals("double")
						|| fcls.getName().equals("java.lang.Double")) {
					field.set(result,Double.parseDouble(value));
				} else if (fcls.getName().equals("long")
						|| fcls.getName().equals("java.lang.Long")) {
					field.set(result,Long.parseLong(value));
				} else if (fcls.getName().equals("short")
						|| fcls.getName().equals("java.lang.Short")) {
					field.set(result,Short.parseShort(value));
				} else if (fcls.getName().equals("char")
						|| fcls.getName().equals("java.lang.Character")) {
					field.set(result,new Character(value.charAt(0)));
				} else if (fcls.getName().equals("byte")
						|| fcls.getName().equals("java.lang.Byte")) {
					field.set(result,value.getBytes()[0]);
				}else{
					field.set(result, value);
				}
			}catch(Throwable e){
				log.error("failed to set value",e);
			}
		}
	}

	/**
	 * Primitive keywords map to their class literals because Class.forName cannot load them;
	 * wrapper and other names are loaded by name.
	 */
	private Class toClass(String className) throws ClassNotFoundException{
		if(className.equals("int"))
			return int.class;
		if(className.equals("boolean"))
			return boolean.class;
		if(className.equals("float"))
			return float.class;
		if(className.equals("double"))
			return double.class;
		if(className.equals("long"))
			return long.class;
		if(className.equals("byte"))
			return byte.class;
		if(className.equals("short"))
			return short.class;
		if(className.equals("char"))
			return char.class;
		return Class.forName(className);
	}

	/**
	 * Same conversion as simpleValue, except that unknown types get the raw String, which only
	 * fits a String or Object parameter.
	 */
	private Object toObject(Class className,String value){
		Object result = null;
		if (className.getName().equals("int")
				|| className.getName().equals("java.lang.Integer")) {
			result = Integer.parseInt(value);
		} else if (className.getName().equals("boolean")
				|| className.getName().equals("java.lang.Boolean")) {
			result = Boolean.parseBoolean(value);
		} else if (className.getName().equals("float")
				|| className.getName().equals("java.lang.Float")) {
			result = Float.parseFloat(value);
		} else if (className.getName().equals("double")
				|| className.getName().equals("java.lang.Double")) {
			result = Double.parseDouble(value);
		} else if (className.getName().equals("long")
				|| className.getName().equals("java.lang.Long")) {
			result = Long.parseLong(value);
		} else if (className.getName().equals("short")
				|| className.getName().equals("java.lang.Short")) {
			result = Short.parseShort(value);
		} else if (className.getName().equals("char")
				|| className.getName().equals("java.lang.Character")) {
			result = new Character(value.charAt(0));
		} else if (className.getName().equals("byte")
				|| className.getName().equals("java.lang.Byte")) {
			result = value.getBytes()[0];
		} else {
			result = value;
		}
		return result;
	}


	/**
	 * Drops a cached singleton so the next lookup builds a new instance; a null name is ignored.
	 */
	public static void removeObject(String jndiName) {
		if (null != jndiName) {
			cacheObjects.remove(jndiName);
		}
	}

}
