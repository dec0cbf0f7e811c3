/*
 * Keeps HTTP session bytes in Redis through one of three Jedis pool types chosen at construction,
 * and tracks each session's expiry time in a local map. Store and remove calls write to Redis
 * first and update the map only after the Redis call succeeds. The expiry sweep reads the map to
 * find ids to delete from both places. The map is the only record of expiry: the constructor loads
 * it from a serialized file and close writes it back, so expiry data carries over to the next run
 * only when close runs.
 */
package com.fensalor.web.session;

import com.fensalor.logging.Logger;
import com.fensalor.server.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

public class RedisSessionStore extends SessionStoreAbstract {

	private static final Logger logger = Logger.getLogger(RedisSessionStore.class.getName());
	/**
	 * Accepted connectionMode values; matching is exact and case-sensitive, and any other value
	 * makes the constructor throw.
	 */
	private static final String CONN_MODE_SINGLE = "single";
	private static final String CONN_MODE_SHARD = "shard";
	private static final String CONN_MODE_SENTINEL = "sentinel";
	/**
	 * Session id to absolute expiry time in epoch milliseconds, as passed to storeSessionData.
	 * Redis entries are written without a TTL, so removeExpiredSessions is what deletes them.
	 */
	private Map<String, Long> sessionExpireTimes = new HashMap<String, Long>();
	/**
	 * Relative path resolved through Config.getFile; it holds one expiry file per store name.
	 */
	private String directory = "store/http_sessions";
	private File db;
	/**
	 * Exactly one of the three pools is non-null after construction; isShard and isSentinel pick
	 * it, and both false means jedisPool.
	 */
	private ShardedJedisPool shardPool;
	private JedisPool jedisPool;
	private JedisSentinelPool sentinelPool;
	private boolean isShard;
	private boolean isSentinel;
	
	/**
	 * Builds the pool, makes sure the directory and expiry file exist, then loads saved expiries.
	 * Most failures surface as IOException, but an empty shard list throws
	 * IllegalArgumentException and a bad numeric value throws NumberFormatException.
	 */
	public RedisSessionStore(String name, String connectionMode, Properties prop) throws IOException {
		JedisPoolConfig config = getPoolConfig(prop);
		String sTimeout = prop.getProperty("timeout");
		String password = prop.getProperty("password");
		// A blank password is passed as null, so the pools connect without one.
		password = isEmpty(password) ? null : password;
		// Default of 2000 ms, used only by the single and sentinel pools; shard mode reads
		// per-shard timeouts instead.
		int timeout = 2000;
		
		if (!isEmpty(sTimeout)) {
			try {
				// An unparsable value such as "2s" is logged, and the 2000 ms default is kept.
				timeout = Integer.parseInt(sTimeout.trim());
			} catch (Throwable e) {
				logger.warning("Illegal timeout:" + sTimeout);
			}
		}
		
		if (CONN_MODE_SHARD.equals(connectionMode)) {
			List<JedisShardInfo> shardInfoList = getShardInfoList(prop);
			// Shard mode also ignores the top-level password; each shard reads its own
			// <name>.password key.
			shardPool = new ShardedJedisPool(config, shardInfoList);
			isShard = true;
		} else if (CONN_MODE_SINGLE.equals(connectionMode)) {
			String host = prop.getProperty("host");
			String port = prop.getProperty("port");

			if (isEmpty(host) || isEmpty(port))
				throw new IOException("Redis server host and port can not be emtpy.");
			// The port must parse as an integer after trimming, or NumberFormatException escapes
			// the constructor.
			jedisPool = new JedisPool(config, host.trim(), Integer.valueOf(port.trim()), timeout, password);
		} else if (CONN_MODE_SENTINEL.equals(connectionMode)) {
			Set<String> sentinels = getSentinelList(prop);
			String masterName = prop.getProperty("masterName");
			
			if (sentinels.isEmpty())
				throw new IOException("Sentinel list is empty.");
			if (isEmpty(masterName))
				throw new IOException("Redis master name is empty.");
			// The sentinels are the host:port strings as listed; the pool finds the current master
			// named masterName through them.
			sentinelPool = new JedisSentinelPool(masterName, sentinels, config, timeout, password);
			isSentinel = true;
		} else {
			throw new IOException("Illegal connection mode:" + connectionMode);
		}
		
		File dir = Config.getFile(directory);
		
		if (!dir.exists() && !dir.mkdirs())
			throw new IOException("Can not create directory:" + dir.getPath());
		
		// One file per store name; for example, name "app" gives "app_ts_redis" in that directory.
		db = new File(dir, name + "_ts_redis");
		
		// A newly created file is empty, which loadDB treats as having no saved state.
		if (!db.exists() && !db.createNewFile()) 
			throw new IOException("Can not create file:" + db.getPath());
		try {
			loadDB();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Splits sentinelList on commas into a set, so duplicates collapse. Tokens are not trimmed,
	 * and a blank property yields an empty set, which the constructor rejects.
	 */
	private Set<String> getSentinelList(Properties prop) {
		Set<String> sentinels = new HashSet<String>();
		String hostAndPorts = prop.getProperty("sentinelList");
		
		if (!isEmpty(hostAndPorts)) {
			StringTokenizer tokenizer = new StringTokenizer(hostAndPorts, ",");
			
			while (tokenizer.hasMoreTokens())
				sentinels.add(tokenizer.nextToken());
		}
		return sentinels;
	}
	
	@SuppressWarnings("unchecked")
	private void loadDB() throws Exception {
		// An empty file means nothing has been saved yet; opening an ObjectInputStream on it would
		// fail with EOFException.
		if (db.length() == 0)
			return;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(db);
			ois = new ObjectInputStream(fis);
			// Expects the map serialized by close; its entries are merged into whatever the map
			// already holds.
			Map<String, Long> map = (Map<String, Long>)ois.readObject();
			sessionExpireTimes.putAll(map);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Builds one JedisShardInfo per listed instance name. It reads the <name>.host and <name>.port
	 * keys, plus the optional connectionTimeout, soTimeout, weight and password keys.
	 */
	private List<JedisShardInfo> getShardInfoList(Properties prop) throws IllegalArgumentException {
		String listStr = prop.getProperty("shardInfoList");
		List<JedisShardInfo> rtnValue = new ArrayList<JedisShardInfo>();

		if (!isEmpty(listStr)) {
			String[] listStrArray = listStr.split(",");
			// Sorting makes the shard order independent of the order in which names are listed in
			// shardInfoList.
			Arrays.sort(listStrArray);
			JedisShardInfo shardInfo;

			for (int i = 0; i < listStrArray.length; i++) {
				String instanceName = listStrArray[i].trim();
				String host = prop.getProperty(instanceName + ".host");
				String port = prop.getProperty(instanceName + ".port");

				// An instance without a host or port is skipped rather than rejected; only a list
				// in which every entry is skipped throws below.
				if (isEmpty(host) || isEmpty(port))
					continue;
				// Per-shard defaults are weight 1 and 2000 ms for both timeouts.
				int weight = 1;
				int timeout = 2000;
				int soTimeout = 2000;
				String value = prop.getProperty(instanceName + ".connectionTimeout");

				if (!isEmpty(value))
					timeout = Integer.valueOf(value.trim());
				value = prop.getProperty(instanceName + ".soTimeout");
				if (!isEmpty(value))
					soTimeout = Integer.valueOf(value.trim());
				value = prop.getProperty(instanceName + ".weight");
				if (!isEmpty(value))
					weight = Integer.valueOf(value.trim());
				// The setters that follow give connectionTimeout and soTimeout their own separate
				// values.
				shardInfo = new JedisShardInfo(host.trim(), instanceName, Integer.valueOf(port.trim()), soTimeout, weight);
				shardInfo.setConnectionTimeout(timeout);
				shardInfo.setSoTimeout(soTimeout);
				value = prop.getProperty(instanceName + ".password");
				
				if (!isEmpty(value))
					shardInfo.setPassword(value.trim());
				rtnValue.add(shardInfo);
			}
		}
		if (rtnValue.size() == 0)
			throw new IllegalArgumentException("Jedis shard info list can not be empty.");
		return rtnValue;
	}

	/**
	 * True for null or whitespace-only strings; for example, "  " counts as empty.
	 */
	private boolean isEmpty(String str) {
		return (str == null ? true : str.trim().equals(""));
	}

	/**
	 * Copies each pool property that is present onto a default JedisPoolConfig; absent keys keep
	 * the library defaults. Values are not trimmed, so " 8" throws NumberFormatException, and a
	 * boolean is true only for a case-insensitive "true".
	 */
	private JedisPoolConfig getPoolConfig(Properties prop) {
		JedisPoolConfig config = new JedisPoolConfig();
		String value = prop.getProperty("blockWhenExhausted");
		
		if (value != null)
			config.setBlockWhenExhausted(Boolean.valueOf(value));
		value = prop.getProperty("evictionPolicyClassName");
		if (value != null)
			config.setEvictionPolicyClassName(value);
		value = prop.getProperty("fairness");
		if (value != null)
			config.setFairness(Boolean.valueOf(value));
		value = prop.getProperty("jmxEnabled");
		if (value != null)
			config.setJmxEnabled(Boolean.valueOf(value));
		value = prop.getProperty("jmxNameBase");
		if (value != null)
			config.setJmxNameBase(value);
		value = prop.getProperty("jmxNamePrefix");
		if (value != null)
			config.setJmxNamePrefix(value);
		value = prop.getProperty("lifo");
		if (value != null)
			config.setLifo(Boolean.valueOf(value));
		value = prop.getProperty("maxIdle");
		if (value != null)
			config.setMaxIdle(Integer.valueOf(value));
		value = prop.getProperty("maxTotal");
		if (value != null)
			config.setMaxTotal(Integer.valueOf(value));
		value = prop.getProperty("maxWaitMillis");
		if (value != null)
			config.setMaxWaitMillis(Long.valueOf(value));
		value = prop.getProperty("minEvictableIdleTimeMillis");
		if (value != null)
			config.setMinEvictableIdleTimeMillis(Long.valueOf(value));
		value = prop.getProperty("minIdle");
		if (value != null)
			config.setMinIdle(Integer.valueOf(value));
		value = prop.getProperty("numTestsPerEvictionRun");
		if (value != null)
			config.setNumTestsPerEvictionRun(Integer.valueOf(value));
		value = prop.getProperty("softMinEvictableIdleTimeMillis");
		if (value != null)
			config.setSoftMinEvictableIdleTimeMillis(Long.valueOf(value));
		value = prop.getProperty("testOnBorrow");
		if (value != null)
			config.setTestOnBorrow(Boolean.valueOf(value));
		value = prop.getProperty("testOnCreate");
		if (value != null)
			config.setTestOnCreate(Boolean.valueOf(value));
		value = prop.getProperty("testOnReturn");
		if (value != null)
			config.setTestOnReturn(Boolean.valueOf(value));
		value = prop.getProperty("testWhileIdle");
		if (value != null)
			config.setTestWhileIdle(Boolean.valueOf(value));
		value = prop.getProperty("timeBetweenEvictionRunsMillis");
		if (value != null)
			config.setTimeBetweenEvictionRunsMillis(Long.valueOf(value));
		return config;
	}

	/**
	 * Returns the stored bytes for the id, or null when Redis has no such key; the key is the id's
	 * bytes in the platform default charset. Each branch borrows a connection, and close in
	 * finally returns it to its pool even when get fails.
	 */
	public byte[] loadSessionData(String id) throws IOException {
		if (isShard) {
			ShardedJedis jedis = null;
			try {
				jedis = shardPool.getResource();
				return jedis.get(id.getBytes());
			} catch (Throwable e) {
				throw new IOException(e);
			} finally {
				if (jedis != null) {
					jedis.close();
				}
			}
		} else if (isSentinel) {
			Jedis jedis = null;
			try {
				jedis = sentinelPool.getResource();
				return jedis.get(id.getBytes());
			} catch (Throwable e) {
				throw new IOException(e);
			} finally {
				if (jedis != null) {
					jedis.close();
				}
			}
		} else {
			Jedis jedis = null;
			try {
				jedis = jedisPool.getResource();
				return jedis.get(id.getBytes());
			} catch (Throwable e) {
				throw new IOException(e);
			} finally {
				if (jedis != null) {
					jedis.close();
				}
			}
		}
	}

	/**
	 * Writes the bytes under the id, then records expiryTime locally. The local record is made
	 * only after set succeeds, so a failed write leaves the previous expiry in place.
	 */
	public void storeSessionData(String id, long expiryTime, byte[] data) throws IOException {
		byte[] key = id.getBytes();
		if (isShard) {
			ShardedJedis jedis = null;
			try {
				jedis = shardPool.getResource();
				jedis.set(key, data);
				sessionExpireTimes.put(id, expiryTime);
			} catch (Throwable e) {
				throw new IOException(e);
			} finally {
				if (jedis != null) {
					jedis.close();
				}
			}
		} else if (isSentinel) {
			Jedis jedis = null;
			try {
				jedis = sentinelPool.getResource();
				jedis.set(key, data);
				sessionExpireTimes.put(id, expiryTime);
			} catch (Throwable e) {
				throw new IOException(e);
			} finally {
				if (jedis != null) {
					jedis.close();
				}
			}
		} else {
			Jedis jedis = null;
			try {
				jedis = jedisPool.getResource();
				jedis.set(key, data);
				sessionExpireTimes.put(id, expiryTime);
			} catch (Throwable e) {
				throw new IOException(e);
			} finally {
				if (jedis != null) {
					jedis.close();
				}
			}
		}
	}

	/**
	 * Deletes the key, then drops the local expiry entry. If del fails, the entry stays, so a
	 * later expiry sweep can still delete it.
	 */
	public void removeSessionData(String id) throws IOException {
		byte[] key = id.getBytes();
		if (isShard) {
			ShardedJedis jedis = null;
			try {
				jedis = shardPool.getResource();
				jedis.del(key);
				sessionExpireTimes.remove(id);
			} catch (Throwable e) {
				throw new IOException(e);
			} finally {
				if (jedis != null) {
					jedis.close();
				}
			}
		} else if (isSentinel) {
			Jedis jedis = null;
			try {
				jedis = sentinelPool.getResource();
				jedis.del(key);
				sessionExpireTimes.remove(id);
			} catch (Throwable e) {
				throw new IOException(e);
			} finally {
				if (jedis != null) {
					jedis.close();
				}
			}
		} else {
			Jedis jedis = null;
			try {
				jedis = jedisPool.getResource();
				jedis.del(key);
				sessionExpireTimes.remove(id);
			} catch (Throwable e) {
				throw new IOException(e);
			} finally {
				if (jedis != null) {
					jedis.close();
				}
			}
		}
	}

	/**
	 * Expiry state lives in memory and every load reads Redis directly, so there is nothing to
	 * reload.
	 */
	public void refresh() throws IOException {
		// NOTHING TO DO
	}

	/**
	 * Lists the ids whose expiry is strictly before now, without changing anything. For example,
	 * with now at 5000, an expiry of 4999 is listed and 5000 is not.
	 */
	@Override
	public List<String> computeExpiredSessions() throws IOException {
		Iterator<String> it = sessionExpireTimes.keySet().iterator();
		final List<String> list = new ArrayList<String>();
		long current = System.currentTimeMillis();
		
		while (it.hasNext()) {
			String key = it.next();
			long value = sessionExpireTimes.get(key);
			
			if (value < current)
				list.add(key);
		}
		return list;
	}

	/**
	 * Closes whichever pool exists and ignores errors. It then overwrites the expiry file with the
	 * serialized map so the next constructor can reload it; the write is skipped when the map is
	 * empty.
	 */
	public void close() throws IOException {
		if (shardPool != null) {
			try {
				shardPool.close();
			} catch (Throwable e) {
			}
		}
		if (jedisPool != null) {
			try {
				jedisPool.close();
			} catch (Throwable e) {
			}
		}
		if (sentinelPool != null) {
			try {
				sentinelPool.close();
			} catch (Throwable e) {
			}
		}
		if (!sessionExpireTimes.isEmpty()) {
			ObjectOutputStream oos = null;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(db);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(sessionExpireTimes);
				oos.flush();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Throwable e) {
					}
				}
				if (oos != null) {
					try {
						oos.close();
					} catch (Throwable e) {
					}
				}
			}
		}
	}

	/**
	 * Borrows one connection for the whole sweep. Each expired id is deleted from Redis and, once
	 * that succeeds, removed from the map through the iterator, which avoids
	 * ConcurrentModificationException. A failing delete stops the sweep with IOException and
	 * leaves that entry and all unvisited ones in place.
	 */
	@Override
	public void removeExpiredSessions() throws IOException {
		long current = System.currentTimeMillis();
		Iterator<String> tsIt = sessionExpireTimes.keySet().iterator();
		ShardedJedis shardJedis = null;
		Jedis jedis = null;
		
		try {
			if (isShard)
				shardJedis = shardPool.getResource();
			else if (isSentinel)
				jedis = sentinelPool.getResource();
			else 
				jedis = jedisPool.getResource();
			
			while (tsIt.hasNext()) {
				String key = tsIt.next();
				long value = sessionExpireTimes.get(key);
				
				if (value < current) {
					if (isShard)
						shardJedis.del(key.getBytes());
					else
						jedis.del(key.getBytes());
					tsIt.remove();
				}
			}
		} catch (Throwable e) {
			throw new IOException(e);
		} finally {
			if (isShard) {
				if (shardJedis != null)
					shardJedis.close();
			} else if (jedis != null)
				jedis.close();
		}
	}

	/**
	 * Returns a read-only live view of the tracked ids, so it reflects later stores and removals.
	 * It covers only the ids in this map, not every key in Redis.
	 */
	@Override
	public Collection<String> findAllSessions() {
		return Collections.unmodifiableCollection(sessionExpireTimes.keySet());
	}
}
