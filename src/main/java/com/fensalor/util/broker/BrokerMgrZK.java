/*
 * Picks a broker address for a host from the child nodes of a ZooKeeper path, reached through a
 * Curator client with digest authentication. The static block loads the settings once from
 * broker.list into pro. Each getBrokerAddress call then runs init to build and start a client from
 * them, lists the children of SERVERDIR, and maps the host ID onto one child by hash. It closes
 * the client in its finally block. The chosen address is kept in cacheServer and also written to
 * the cacheServer file, and when the lookup throws, that in-memory value or else the file's value
 * is returned.
 */
package com.fensalor.util.broker;

import com.fensalor.org.apache.curator.RetryPolicy;
import com.fensalor.org.apache.curator.framework.CuratorFramework;
import com.fensalor.org.apache.curator.framework.CuratorFrameworkFactory;
import com.fensalor.org.apache.curator.framework.api.ACLProvider;
import com.fensalor.org.apache.curator.retry.RetryNTimes;
import com.fensalor.org.apache.zookeeper.ZooDefs;
import com.fensalor.org.apache.zookeeper.data.ACL;
import com.fensalor.org.apache.zookeeper.data.Id;
import com.fensalor.server.Config;
import com.fensalor.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BrokerMgrZK implements BrokerMgr {

	/**
	 * ZooKeeper path whose child node names are handed out as broker addresses.
	 */
	private static String SERVERDIR = "/root/fensalor/serverList";

	/**
	 * Last address chosen in this process; on a failed lookup it is returned before the cache file
	 * is read.
	 */
	private static String cacheServer = null;

	private static BrokerMgrZK inst = new BrokerMgrZK();

	/**
	 * Settings from broker.list; stays empty when that file is missing or unreadable, so init then
	 * returns before building any client.
	 */
	private static Properties pro = new Properties();

	private static CuratorFramework curator;

	private static int add_wait_time = 10;

	/**
	 * Timeouts and retry sleep are in milliseconds; each default holds unless broker.list sets a
	 * key with the same name.
	 */
	private static int session_timeout = 10000;

	private static int maxRetries = 2;

	private static int retries_Sleep = 1000;

	private static int connect_timeout = 2000;

	private static String connect_addr;

	private static String user;

	private static String userPass;

	static {
		File brokerFile = new File(Config.getFensalorHome() + "/broker.list");
		if (brokerFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(brokerFile);
				// Load errors are ignored, leaving whatever was read so far in pro.
				pro.load(fis);
			} catch (Exception ex) {

			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	public static BrokerMgr getInstance() {
		return inst;
	}

	private BrokerMgrZK() {

	}

	private void init() {
		connect_addr = pro.getProperty("connect_addr");
		if (connect_addr == null || connect_addr.trim().equals(""))
			return;
		try {
			// The numeric keys are parsed in order; a malformed one throws and is printed, and the
			// later keys are skipped, including user and userPass, which then take the defaults
			// below.
			String temp = pro.getProperty("add_wait_time");
			if (temp != null)
				add_wait_time = Integer.parseInt(temp);
			temp = pro.getProperty("maxRetries");
			if (temp != null)
				maxRetries = Integer.parseInt(temp);
			temp = pro.getProperty("session_timeout");
			if (temp != null)
				session_timeout = Integer.parseInt(temp);
			temp = pro.getProperty("connect_timeout");
			if (temp != null)
				connect_timeout = Integer.parseInt(temp);
			temp = pro.getProperty("retries_Sleep");
			if (temp != null)
				retries_Sleep = Integer.parseInt(temp);
			user = pro.getProperty("user");
			userPass = pro.getProperty("userPass");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (user == null)
			user = "admin";
		if (userPass == null)
			userPass = "admin";
		String scheme = "digest";
		// The digest credential pairs user with the password encrypted by serial, not the plain
		// one; the ACL below builds its Id from the same string.
		final byte[] auth = (user + ":" + serial(userPass)).getBytes();

		ACLProvider aclProvider = new ACLProvider() {
			private List<ACL> acl;

			public List<ACL> getDefaultAcl() {

				// The default ACL is built once, on first request, granting all permissions under
				// the auth scheme.
				if (this.acl == null) {
					List<ACL> acl = ZooDefs.Ids.CREATOR_ALL_ACL;
					acl.clear();
					acl.add(new ACL(ZooDefs.Perms.ALL, new Id("auth", user + ":" + serial(userPass))));
					this.acl = acl;
				}
				return this.acl;
			}

			public List<ACL> getAclForPath(final String path) {
				return acl;
			}

		};

		// RetryNTimes retries a failed operation up to maxRetries times, sleeping retries_Sleep
		// milliseconds between tries.
		RetryPolicy policy = new RetryNTimes(maxRetries, retries_Sleep);
		curator = CuratorFrameworkFactory.builder().connectString(connect_addr).sessionTimeoutMs(session_timeout)
				.connectionTimeoutMs(connect_timeout).aclProvider(aclProvider).authorization(scheme, auth)
				.retryPolicy(policy).build();

		// The client must be started before use; useable is set only after that.
		curator.start();
		useable = true;
	}

	private boolean useable = false;

	@Override
	public String getBrokerAddress(String hostID) {
		try {
			// A new client is built on every call and closed in the finally block, so no
			// connection outlives one lookup.
			init();
			if (!isUseable())
				return null;
			// A missing node or a connection failure throws here and falls to the cache path
			// below.
			List<String> servers = (List<String>) curator.getChildren().forPath(SERVERDIR);
			int size = servers == null ? 0 : servers.size();
			if (size <= 0)
				return null;
			// hashCode may be negative, keep the index within range
			int dest = Math.abs(hostID.hashCode() % size);
			// While the child list and its order stay the same, one host ID keeps mapping to one
			// child; for example a hash of -7 with three children gives -7 % 3 = -1, so the index
			// is 1.
			cacheServer = servers.get(dest);
			saveCache(cacheServer);
			return cacheServer;
		} catch (Exception ex) {
			// The file is read only when no address was chosen earlier in this process; null comes
			// back when neither exists.
			if (cacheServer == null)
				cacheServer = getCache();
			System.out.println("use cache:" + cacheServer);
			return cacheServer;
		} finally {
			// Runs on every exit, including the early null returns.
			this.close();
		}
	}

	@Override
	public boolean isUseable() {
		return useable;
	}

	@Override
	public boolean close() {
		// Does nothing when init never built a client, and reports true either way.
		if (curator != null)
			curator.close();
		return true;
	}

	/**
	 * Rewrites the cacheServer file with a single server property; write errors are swallowed.
	 */
	private static void saveCache(String value) {
		File cacheFile = new File(Config.getFensalorHome() + "/cacheServer");
		Properties p = new Properties();
		p.setProperty("server", value);
		FileOutputStream out = null;
		try {
			if (!cacheFile.exists()) {
				cacheFile.createNewFile();
			}
			out = new FileOutputStream(cacheFile);
			p.store(out, null);
		} catch (Exception ex) {

		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Reads back the server property written by saveCache; returns null when the file is missing,
	 * unreadable or lacks the key.
	 */
	private static String getCache() {
		File cacheFile = new File(Config.getFensalorHome() + "/cacheServer");
		if (cacheFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(cacheFile);
				Properties p = new Properties();
				p.load(fis);
				return p.getProperty("server");
			} catch (Exception ex) {

			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return null;
	}

	/**
	 * Encrypts src with AES in ECB mode with PKCS5 padding under the key from getSKey and
	 * Base64-encodes the result; on any failure it prints the trace and returns src unchanged.
	 */
	private static String serial(String src) {
		try {
			Key key = getSKey();
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] result = cipher.doFinal(src.getBytes());
			return Base64.encode(result);
		} catch (Exception ex) {
			ex.printStackTrace();
			return src;
		}
	}

	private static String deSerial(String dest) {
		try {
			Key key = getSKey();
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] result = cipher.doFinal(Base64.decode(dest.getBytes()));
			return new String(result);
		} catch (Exception ex) {
			ex.printStackTrace();
			return dest;
		}
	}

	/**
	 * Builds a 16-byte AES key by cutting the string at each colon and parsing each token as a
	 * decimal byte; the trailing colon lets the last token be found like the rest.
	 */
	private static Key getSKey() {
		StringBuffer sb = new StringBuffer("0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:");
		byte[] result = new byte[16];
		for (int i = 0; i < result.length; i++) {
			int j = sb.indexOf(":");
			String s = sb.substring(0, j);
			result[i] = new Byte(s);
			sb = sb.delete(0, j + 1);
		}
		Key key = new SecretKeySpec(result, "AES");
		return key;
	}

}
