/*
 * Command-line tool with two uses. Given an IP address, it checks that the address is a local,
 * bindable, non-loopback, non-wildcard, non-multicast address, then prints it with its interface's
 * hardware address in dash-separated upper-case hex. Given hmac, it digests the hardware address
 * of the first suitable interface and writes the prefix, the algorithm and the Base64 digest to
 * license.txt in the working directory. checkResult parses such a string and passes if the
 * hardware address of any suitable interface digests to the same value. The chosen algorithm is
 * kept in the static type field.
 */
package com.fensalor.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class MacMain {
	/**
	 * Optional preferred algorithm from a system property. When the property is unset, this is
	 * null and is skipped in ALL_TYPES, leaving SHA-512, then SHA-256, then MD5.
	 */
	private static String defaultType = System.getProperty("fensalor.md.type");
	
	private static String[] ALL_TYPES = new String[] {defaultType,"SHA-512","SHA-256","MD5"};// highest

	private static String type = null;
	
	private static final String PREFIX = "hmac:";

	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("please input a valid ip as an arg,such as 192.168.101.38!");
			System.exit(1);
		}
		String ip = args[0];
		// 测试本机所有ip地址状况，特殊使用，一般关闭
		if(ip.equals("test")){
			testMACAddress();
		}
		if (ip.equals("hmac")) {
			String result = getResut();
			result = digest(result, null);
			// The output takes the form hmac:SHA-512:<Base64 digest>. checkResult removes the
			// prefix and splits the rest at the first colon.
			writeResut(PREFIX + type + ":" + result);
		} else {
			try {
				InetAddress ia = InetAddress.getByName(ip);
				// Rejected addresses go through the generic catch below, which prints the same
				// error message.
				if (ia.isLoopbackAddress() || ia.isAnyLocalAddress() || ia.isMulticastAddress()) {
					throw new Exception();
				} else {
					// Binding a server socket on an ephemeral port with this address shows that
					// the address belongs to this host.
					ServerSocket _ss = new ServerSocket(0, 1, ia);
					_ss.close();
					System.out.println(new StringBuilder("The Result is :")
							.append(ip).append(" ").append(getMACAddress(ia)).toString());
				}
			} catch (Exception e) {
				System.err.println("ip is illegal!please input a valid ip.");
			}
		}
	}

	private static void writeResut(String result) {
		String dir = System.getProperty("user.dir");
		File file = new File(dir, "license.txt");
		BufferedOutputStream out = null;
		System.out.println(file.getAbsolutePath());
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
			out.write(result.getBytes());
			out.flush();
		} catch (Exception ex) {
			System.err.println("3:" + ex.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static String digest(String result, String alg) {
		MessageDigest md = null;
		try {
			// An explicit algorithm that is available is used and recorded in type. Otherwise,
			// while type is unset, the first available non-null entry of ALL_TYPES is used.
			if (alg != null) {
				try {
					md = MessageDigest.getInstance(alg);
					type = alg;
				} catch (NoSuchAlgorithmException e) {
				}
			}
			if (type == null) {
				for (String ttype : ALL_TYPES) {
					try {
						if (ttype != null) {
							md = MessageDigest.getInstance(ttype);
							type = ttype;
							break;
						}
					} catch (NoSuchAlgorithmException e) {
					}
				}
			}
			byte[] bts = md.digest(result.getBytes());
			return Base64.encode(bts);
		} catch (Exception ex) {
			System.err.println("2:" + ex.getMessage());
		}
		return null;
		
	}

	/**
	 * Returns the hardware address of the first up, non-loopback interface that has a unicast
	 * address other than 127.0.0.1. Returns null if there is no such interface or if enumeration
	 * fails.
	 */
	private static String getResut() {
		String result = null;
		try {
			Enumeration<NetworkInterface> all = NetworkInterface
					.getNetworkInterfaces();
			while (all.hasMoreElements()) {
				NetworkInterface nw = all.nextElement();
				if (!nw.isLoopback() && nw.isUp()) {
					Enumeration<InetAddress> iparray = nw.getInetAddresses();
					while (iparray.hasMoreElements()) {
						InetAddress addr = iparray.nextElement();
						if (addr.isLoopbackAddress() || addr.isAnyLocalAddress() || addr.isMulticastAddress()) {
							continue;
						}
						if(addr.getHostAddress().equals("127.0.0.1")){
							continue;
						}
						result = getMACAddress(nw.getHardwareAddress());
						return result;
					}
				}
			}
		} catch (Exception e) {
			System.err.println("1:" + e.getMessage());
		}
		return result;
	}

	/**
	 * obtain mac address of byte array.
	 */
	public static String getMACAddress(byte[] mac) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mac.length; i++) {
			if (i != 0) {
				sb.append("-");
			}
			String s = Integer.toHexString(mac[i] & 0xff);
			// Adds a leading zero to single hex digits: byte 0x0A gives a, then 0a, then 0A after
			// upper-casing. For example, bytes 00 1A 2B give 00-1A-2B.
			sb.append(s.length() == 1 ? 0 + s : s);
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Expects alg:digest, optionally with the hmac: prefix. The algorithm is the text before the
	 * first colon, and the digest is everything after it. The method returns on the first match
	 * and throws if no interface matches.
	 */
	public static void checkResult(String result) throws Exception {
		if (result.startsWith(PREFIX)) {
			result = result.substring(PREFIX.length());
		}
		int flag = result.indexOf(":");
		String alg = result.substring(0, flag);
		result = result.substring(flag + 1);
		Enumeration<NetworkInterface> all = NetworkInterface
				.getNetworkInterfaces();
		while (all.hasMoreElements()) {
			NetworkInterface nw = all.nextElement();
			if (!nw.isLoopback() && nw.isUp()) {
				Enumeration<InetAddress> iparray = nw.getInetAddresses();
				while (iparray.hasMoreElements()) {
					InetAddress addr = iparray.nextElement();
					if (addr.isLoopbackAddress() || addr.isAnyLocalAddress() || addr.isMulticastAddress()) {
						continue;
					}
					if(addr.getHostAddress().equals("127.0.0.1")){
						continue;
					}
					String result0 = getMACAddress(nw.getHardwareAddress());
					// The digest is computed with the algorithm parsed from the string, not with
					// the default order.
					if(result.equals(digest(result0, alg))){
						return;
					}
				}
			}
		}
		throw new Exception("e");
	}

	/**
	 * Formats the address like the byte-array overload does, using the interface that owns the
	 * given address.
	 */
	public static String getMACAddress(InetAddress ia) throws Exception {
		// 获得网络接口对象（即网卡），并得到mac地址，mac地址存在于一个byte数组中。
		byte[] mac = NetworkInterface.getByInetAddress(ia).getHardwareAddress();
		// 下面代码是把mac地址拼装成String
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mac.length; i++) {
			if (i != 0) {
				sb.append("-");
			}
			// mac[i] & 0xFF 是为了把byte转化为正整数
			String s = Integer.toHexString(mac[i] & 0xFF);
			sb.append(s.length() == 1 ? 0 + s : s);
		}
		// 把字符串所有小写字母改为大写成为正规的mac地址并返回
		return sb.toString().toUpperCase();
	}
	
	/**
	 * Used for the test argument. For each IPv4 unicast address on an up, non-loopback interface
	 * that has a hardware address, it prints whether the address ends in .1. After this, main goes
	 * on and tries test as an address.
	 */
	private static void testMACAddress() {
		try {
			Enumeration<NetworkInterface> all = NetworkInterface
					.getNetworkInterfaces();
			while (all.hasMoreElements()) {
				NetworkInterface nw = all.nextElement();
				if (!nw.isLoopback() && nw.isUp()) {
					byte[] mac = nw.getHardwareAddress();
					if (mac == null) {
						continue;
					}
					Enumeration<InetAddress> iparray = nw.getInetAddresses();
					while (iparray.hasMoreElements()) {
						InetAddress addr = iparray.nextElement();
						byte[] binAddr = addr.getAddress();
						if(binAddr.length == 4 && !addr.isLoopbackAddress() && !addr.isAnyLocalAddress() && !addr.isMulticastAddress()){
							System.out.println(addr.getHostAddress().endsWith(".1"));
						}
						
						
					}
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * Runs a network listing command chosen by whether os.name starts with win; on other systems,
	 * a second command is tried if the first cannot be started. The command's output is returned
	 * as lines decoded as GBK. An I/O failure prints a message and keeps the lines read so far,
	 * and the process is destroyed in all cases.
	 */
	public static List<String> getNetNameMAC() {
		List<String> result = new ArrayList<String>();
		Process p = null;
		BufferedReader br = null;
		try {
			if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
				p = Runtime.getRuntime().exec(new StringBuffer("ipcon").append("fig /a").append("ll").toString());
			} else {
				try {
					p = Runtime.getRuntime().exec(new StringBuffer("ifco").append("nfig -").append("a").toString());
				} catch (IOException e) {
					p = Runtime.getRuntime().exec(new StringBuffer("ip ad").append("dr").toString());
				}
			}
			InputStream os = p.getInputStream();
			InputStreamReader bis = new InputStreamReader(os, "GBK");
			br = new BufferedReader(bis);
			String line = br.readLine();
			while (line != null) {
				result.add(line);
				line = br.readLine();
			}
		} catch (IOException e) {
			System.out.println("c" + e.getMessage());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
			if (p != null) {
				p.destroy();
			}
		}
		return result;
	}
}
