/*
 * Exposes JVM platform MXBean attributes over SNMP. The OID's category number chooses one of eight
 * MBeans, and its attribute number chooses a name from the matching table. get resolves the MBean,
 * reads the attribute over JMX and, for memory usage, extracts one field of the composite value.
 * getNextOID walks the attributes within a category, moves to the next category, and after the
 * eighth continues at a fixed OID in another subtree. JVM_MBEANNAMES and ALL_ATTRIBUTES are
 * indexed by the same category number, so their orders must stay aligned.
 */
package com.fensalor.snmp;

import com.fensalor.org.snmp4j.CommandResponderEvent;
import com.fensalor.org.snmp4j.smi.Null;
import com.fensalor.org.snmp4j.smi.OID;
import com.fensalor.server.Config;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

public class ResponderForJVM extends ResponderAbstract {
	// JVM_MBEANNAMES.length is the last category number: 8
	private static String[] JVM_MBEANNAMES = { "java.lang:type=OperatingSystem",
			"java.lang:type=Runtime", "java.lang:type=ClassLoading",
			"java.lang:type=Compilation", "java.lang:type=Memory",
			"java.lang:type=Threading",
			// the old and young collectors of G1, the JVM's default collector
			"java.lang:type=GarbageCollector,name=G1 Old Generation",
			"java.lang:type=GarbageCollector,name=G1 Young Generation", };

	private static String[] OS_ATTRIBUTE_NAMES = { 
		"Arch", "AvailableProcessors", "CommittedVirtualMemorySize", 
		"FreePhysicalMemorySize", "FreeSwapSpaceSize", "Name", "ProcessCpuTime", 
		"SystemLoadAverage", "TotalPhysicalMemorySize", "Version",// 10
	};

	private static String[] RT_ATTRIBUTE_NAMES = { "BootClassPath", "ClassPath",
		"LibraryPath", "InputArguments", "ManagementSpecVersion", "Name",
		"SpecName", "SpecVendor", "SpecVersion", "StartTime", "Uptime",
		"VmName", "VmVendor", "VmVersion", // 14
	};

	private static String[] CL_ATTRIBUTE_NAMES = { "LoadedClassCount",
		"TotalLoadedClassCount", "UnloadedClassCount", "Verbose", // 4
	};

	private static String[] CP_ATTRIBUTE_NAMES = { "Name",
		"TotalCompilationTime", "CompilationTimeMonitoringSupported",
		// 3
	};

	/**
	 * Entries 1 to 4 and 5 to 8 repeat the heap and non-heap names because each position is paired
	 * with the field name at the same index in MM_ATTRIBUTE.
	 */
	private static String[] MM_ATTRIBUTE_NAMES = { "HeapMemoryUsage",
		"HeapMemoryUsage", "HeapMemoryUsage", "HeapMemoryUsage",
		"NonHeapMemoryUsage", "NonHeapMemoryUsage", "NonHeapMemoryUsage",
		"NonHeapMemoryUsage", "Verbose", // 9
	};

	private static String[] TH_ATTRIBUTE_NAMES = { "AllThreadIds",
		"CurrentThreadCpuTime", "CurrentThreadUserTime", "DaemonThreadCount",
		"ObjectMonitorUsageSupported", "PeakThreadCount", "ThreadCount",
		"TotalStartedThreadCount", // 8
	};

	private static String[] GCMS_ATTRIBUTE_NAMES = { "CollectionCount",
		"CollectionTime", "Name", "Valid", // 4
	};

	private static String[] GCSCAV_ATTRIBUTE_NAMES = { "CollectionCount",
		"CollectionTime", "Name", "Valid", // 4
	};

	private static String[] MM_ATTRIBUTE = { "committed", "init", "max", "used",
		"committed", "init", "max", "used" };

	private static String[][] ALL_ATTRIBUTES = { OS_ATTRIBUTE_NAMES,
		RT_ATTRIBUTE_NAMES, CL_ATTRIBUTE_NAMES, CP_ATTRIBUTE_NAMES,
		MM_ATTRIBUTE_NAMES, TH_ATTRIBUTE_NAMES, GCMS_ATTRIBUTE_NAMES,
		GCSCAV_ATTRIBUTE_NAMES, };

	private static MBeanServer server = Config.getMBeanServer();

	@Override
	public Object get(CommandResponderEvent aEvent, OID oid) {
		OIDObject obj = getOIDObject(oid);
		Object result = "ERROR";
		if (obj.getOIDRealLen() != 11)
			return Null.noSuchObject.getSyntaxString();

		// single object
		try {
			// A category outside 1 to 8 throws here, and the catch returns "ERROR".
			String objectNameStr = JVM_MBEANNAMES[obj.getCategory() - 1];

			ObjectName objName = JmxHelper.searchUniqueObjectName(server,
					objectNameStr);

			if (obj.getType() == OPERATION_ATT) {
				int attr = obj.getAttribute();
				String[] attNames = ALL_ATTRIBUTES[obj.getCategory() - 1];
				// An attribute number past the category's table falls back to the first attribute:
				// in category 3, which has 4 names, attribute 6 reads LoadedClassCount.
				if(attr > attNames.length) {
					attr = 1;
				}
				String attName = attNames[attr - 1];
				result = JmxHelper.getAttributeValue(server, objName, attName);

				// memory usage values are composite; pick the requested field
				if (result instanceof CompositeData) {
					CompositeData cd = (CompositeData) result;
					// The same attr index picks the field: category 5, attribute 3 reads
					// HeapMemoryUsage and returns its "max" entry, while attribute 8 returns the
					// non-heap "used" entry.
					result = cd.get(MM_ATTRIBUTE[attr - 1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		return result;
	}

	@Override
	public Object getNext(CommandResponderEvent aEvent, OID oid) {
		return get(aEvent, oid);
	}

	@Override
	public OID getNextOID(OIDObject obj, int[] oids, String oidStr) {
		OID oid = getFirstOIDFromParent(oidStr);
		if (oid != null) {
			return oid;
		}
		String[] attNames = ALL_ATTRIBUTES[obj.getCategory() - 1];
		int attNO = obj.getAttribute();
		int len = oids.length;

		// Example: category 8 at attribute 4 equals the table length, so the walk leaves this
		// responder through the fixed OID; category 7 at attribute 4 moves on to category 8
		// through increaseCategoryNO.
		if (attNO < attNames.length) {
			oids = new OIDObject(oids).increaseAttNO();
		} else if (obj.getCategory() == ALL_ATTRIBUTES.length) {
			return new OID("1.3.6.1.4.1.6888.1.2.1.1");
		} else {
			oids = new OIDObject(oids).increaseCategoryNO();
		}
		
		return new OID(oids);
	}
}
