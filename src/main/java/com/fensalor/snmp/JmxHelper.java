/*
 * Static helpers that an SNMP agent uses to read and write MBean attributes through an MBeanServer
 * and to turn attribute values into SNMP variables. Reads report failure by returning the
 * ERROR_VALUE string rather than throwing. Name searches and writes wrap failures in
 * SnmpException. searchRecursionAttributeValue climbs MBeans through their Parent attribute until
 * one holds a non-null value, then reads that MBean with getAttributeValue. toSnmpDataObject maps
 * Integer to Integer32 and other values to OctetString text.
 */
package com.fensalor.snmp;

import com.fensalor.org.snmp4j.smi.AbstractVariable;
import com.fensalor.org.snmp4j.smi.Integer32;
import com.fensalor.org.snmp4j.smi.OctetString;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JmxHelper {
	private static Logger logger = Logger.getLogger(JmxHelper.class.getName());
	/**
	 * Sentinel returned in place of a value when a read fails. Callers must compare results
	 * against it, because a real String attribute with this text cannot be told apart.
	 */
	public static final String ERROR_VALUE = "Get_Attribute_Error";

	/**
	 * 获取MBean的属性值，失败时返回ERROR_VALUE<br>
	 * 
	 * @param conn
	 * @param objectName
	 * @param attrName
	 * @return
	 */
	public static Object getAttributeValue(MBeanServer conn, ObjectName objectName, String attrName) {

		// An attribute that exists but holds null comes back as null, unlike in getValue. Any
		// exception other than AttributeNotFoundException is logged at SEVERE before the sentinel
		// is returned.
		try {
			return conn.getAttribute(objectName, attrName);
		} catch (AttributeNotFoundException e) {
			// missing attribute: fall through to the error value without logging
		} catch (Exception e) {
			logger.log(Level.SEVERE, "getAttribute error, objectName=" + objectName + ",attribute name=" + attrName, e);
		}
		return ERROR_VALUE;
	}

	/**
	 * 根据条件查询objectName
	 * 
	 * @param objectName
	 * @return
	 * @throws SnmpException
	 */
	public static Set<ObjectName> searchObjectNames(MBeanServer conn, String objectName) throws SnmpException {
		try {
			// A null query returns every MBean whose name matches the pattern. A malformed pattern
			// throws inside this try, so it surfaces as an SnmpException like any query failure,
			// with the original exception only in the log.
			return conn.queryNames(new ObjectName(objectName), null);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "searchObjectNames", e);
			throw new SnmpException("searchObjectNames");
		}
	}

	/**
	 * 查找唯一的ObjectName
	 * 
	 * @param conn
	 * @param objectName
	 * @return
	 * @throws SnmpException
	 */
	public static ObjectName searchUniqueObjectName(MBeanServer conn, String objectName) throws SnmpException {
		Set results = searchObjectNames(conn, objectName);
		// Exactly one match is required: a pattern matching two MBeans fails with the duplicate
		// message rather than picking one.
		if (results.size() == 0) {
			throw new SnmpException("searchUniqueObjectName with 0 result");
		} else if (results.size() > 1) {
			throw new SnmpException("searchUniqueObjectName with duplicate results");
		}
		return (ObjectName) results.iterator().next();
	}

	/**
	 * 向上递归，寻找到具有指定属性的节点的ObjectName,包括自身
	 * 
	 * @param conn
	 * @param objectName
	 *            子节点
	 * @param attrName
	 *            属性name值
	 * @return
	 * @throws Exception
	 */
	public static ObjectName searchRecursionObjectNameByAttribute(MBeanServer conn, ObjectName objectName,
			String attrName) throws Exception {
		if (conn == null) {
			throw new SnmpException("conn can not be null");
		}
		Object attrValue = null;
		// Only AttributeNotFoundException is swallowed here; other failures, such as an
		// unregistered objectName, propagate to the caller.
		try {
			attrValue = conn.getAttribute(objectName, attrName);
		} catch (AttributeNotFoundException e) {
			// ignore to get attribute from its parent
		}
		// A null value is handled like a missing attribute, so the search moves up. Example: A
		// lacks the attribute, A's Parent is B, and B holds a value, so B is returned.
		if (attrValue == null) {
			try {
				Object parentName = conn.getAttribute(objectName, "Parent");
				// The top of the chain is returned even though it lacks the attribute, so the
				// caller's later read yields null or the sentinel instead of failing here.
				if (parentName == null || !(parentName instanceof ObjectName)) {
					return objectName;
				} else {
					return searchRecursionObjectNameByAttribute(conn, (ObjectName) parentName, attrName);
				}
			} catch (AttributeNotFoundException e) {
				// null means some node on the way up has no Parent attribute at all;
				// searchRecursionAttributeValue turns that into ERROR_VALUE.
				return null;
			}
		} else {
			return objectName;
		}
	}

	/**
	 * 向上递归，根据属性name获取parent的属性值
	 * 
	 * @param conn
	 * @param objectName
	 * @param attrName
	 * @return
	 * @throws Exception
	 */
	public static Object searchRecursionAttributeValue(MBeanServer conn, ObjectName objectName, String attrName)
			throws Exception {
		ObjectName findedObjectName = searchRecursionObjectNameByAttribute(conn, objectName, attrName);
		if (findedObjectName == null) {
			logger.log(Level.SEVERE,
					"search attribute value error along the way up, objectName=" + objectName + ",attribute name="
							+ attrName);
			return ERROR_VALUE;
		}
		return JmxHelper.getAttributeValue(conn, findedObjectName, attrName);
	}

	/**
	 * 设置属性值
	 * 
	 * @param conn
	 * @param objectName
	 * @param attrName
	 * @param attrValue
	 * @throws SnmpException
	 */
	public static void setAttribute(MBeanServer conn, ObjectName objectName, String attrName, Object attrValue)
			throws SnmpException {
		try {
			// Every failure, including a value the MBean rejects, is rethrown with its cause
			// attached.
			conn.setAttribute(objectName, new Attribute(attrName, attrValue));
		} catch (Exception e) {
			throw new SnmpException("setAttribute error", e);
		}
	}

	/**
	 * 获取MBean的属性值，值为null时返回空串，失败时返回ERROR_VALUE<br>
	 * 
	 * @param conn
	 * @param objectName
	 * @param attName
	 * @return
	 */
	public static Object getValue(MBeanServer conn, ObjectName objectName, String attName) {

		try {
			// Here a missing attribute is also logged and gives ERROR_VALUE, and a null value
			// becomes an empty string.
			Object o = conn.getAttribute(objectName, attName);
			if (o != null) {
				return o;
			} else {
				return "";
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"getAttributes error, objectName=" + objectName + ",attribute name=" + attName, e);
			return ERROR_VALUE;
		}
	}

	/**
	 * 判断是否包含中文字符
	 * 
	 * @param str
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static boolean hasChinese(String str) throws UnsupportedEncodingException {
		// ISO-8859-1 always yields one byte per char, while GB2312 yields two for characters in
		// its double-byte range, so any such character makes the counts differ. For example, "abc"
		// gives 3 and 3, so the result is false.
		byte[] bytes = str.getBytes("ISO-8859-1");
		byte[] bytesCN = str.getBytes("GB2312");
		return (bytes.length != bytesCN.length);
	}

	/**
	 * 根据objectName的pattern查找符合条件MBean的ObjectName实例集合.
	 * 
	 * @param conn
	 * @param pattern
	 * @param excludeNames
	 *            排除的名称列表
	 * @return
	 */
	public static List<ObjectName> getObjectNameByPattern(MBeanServer conn, String pattern, Collection excludeNames)
			throws SnmpException {
		List<ObjectName> nodes = new ArrayList<>();
		try {
			ObjectName searchPattern = new ObjectName(pattern);
			Set mbeans = conn.queryNames(searchPattern, null);

			for (Iterator iterator = mbeans.iterator(); iterator.hasNext();) {
				ObjectName objectName = (ObjectName) iterator.next();
				// Exclusion compares the MBean's name key property, not the whole ObjectName; an
				// MBean without a name key passes null to contains.
				if (excludeNames != null && excludeNames.contains(objectName.getKeyProperty("name"))) {
					continue;
				}
				nodes.add(objectName);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "getObjectNameByPattern error", e);
			throw new SnmpException("getObjectNameByPattern error", e);
		}
		return nodes;
	}

	/**
	 * 将jmx datatype转换为snmpdata type
	 * 
	 * @param obj
	 * @return
	 */
	public static AbstractVariable toSnmpDataObject(Object obj, String encoding) {
		Object o = null;
		// obj must be non-null: null fails every instanceof test and then reaches obj.getClass().
		// Integer becomes Integer32; Long, Float, Double and BigDecimal become decimal text, so 5L
		// gives "5".
		if (obj instanceof Integer) {
			// status type : int
			o = new Integer32(((Integer) obj).intValue());
		} else if (obj instanceof Long) {
			// status type : long
			o = new OctetString(String.valueOf(obj));
		} else if (obj instanceof Float) {
			// status type : float
			o = new OctetString(String.valueOf(obj));
		} else if (obj instanceof Double) {
			// status type : double
			o = new OctetString(String.valueOf(obj));
		} else if (obj instanceof BigDecimal) {
			// status type : BigDecimal
			o = new OctetString(String.valueOf(obj));
		} else if (obj instanceof Boolean) {
			o = new OctetString(Boolean.toString(((Boolean) obj).booleanValue()));
		} else if (obj.getClass().isArray()) {
			// Arrays of any component type, primitives included, are joined with commas and no
			// spaces, so int[]{1,2,3} gives "1,2,3" and an empty array gives "".
			int len = Array.getLength(obj);
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < len; i++) {
				sb.append(String.valueOf(Array.get(obj, i)));
				if (i != len - 1) {
					sb.append(",");
				}
			}
			o = new OctetString(sb.toString());
		} else {
			try {
				// Other objects are encoded from toString in the given charset. An unknown
				// encoding prints the stack trace and leaves o null, so null is returned.
				o = new OctetString(obj.toString().getBytes(encoding));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return (AbstractVariable) o;
	}

}
