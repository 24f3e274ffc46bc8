/*
 * Keeps named, sharded Redis connection pools built with Jedis, all held in static maps keyed by a
 * shard name of the form base_hmc_N. The initialize overloads turn a base name without _hmc_ into
 * its shard-0 name, build a pool config and hand off to initJedisPool, which reads the shard's
 * addresses, DB, tiering, credentials and SSL flag from Configuration, pings each address in turn
 * and records the first working pool. getHyperMemPool maps a base name and user ID to a shard,
 * creates that shard's pool on first use under a class lock, and rebuilds it when a ping fails.
 * getHyperMemConnection borrows a connection and wraps it, and returnHyperMem gives it back. A
 * base name must have been initialized successfully once before any getter accepts it.
 */
package com.zoho.cloud.client;

import com.zoho.conf.Configuration;
import com.zoho.instrument.redis.RedisConnectionCall;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class HyperMemClient {

	/**
	 * Per-shard maps keyed by the full shard name, such as orders_hmc_2; initJedisPool overwrites
	 * them together on each successful connect and the getters read them back.
	 */
	protected static Map<String, JedisPool> poolNameVSPool = new ConcurrentHashMap<>();// Non final
	protected static Map<String, String> poolNameVSIp = new ConcurrentHashMap<>();// Non final
	protected static Map<String, Integer> poolNameVSPort = new ConcurrentHashMap<>();// Non final
	protected static Map<String, Integer> poolNameVSDBNo = new ConcurrentHashMap<>();// Non final
	protected static Map<String, Boolean> poolNameVSTiering = new ConcurrentHashMap<>();// Non final
	protected static Map<String, Integer> poolNameVSConnectionTimeout = new ConcurrentHashMap<>();// Non final
	protected static Map<String, Integer> poolNameVSMaxConnection = new ConcurrentHashMap<>();// Non final

	/**
	 * Pool config stored per shard name; initJedisPool reuses the shard-0 entry of a base name for
	 * every later shard and every re-initialization of that base name.
	 */
	private static Map<String, JedisPoolConfig> poolnameVSPoolConfig = new ConcurrentHashMap<>();
	/**
	 * A key here marks a shard name as fully initialized; the getters test it to choose between
	 * first-time setup and a health check.
	 */
	private static Map<String, String> poolNameVSCategoryName = new ConcurrentHashMap<>();// Non final
	/**
	 * Keyed by the base name before _hmc_, this links a base name to its category and is what
	 * mainPoolExist and getShardID look up.
	 */
	private static Map<String, String> mainPoolNameVSCategoryName = new ConcurrentHashMap<>();// Non final

	private static final Logger LOGGER = Logger.getLogger(HyperMemClient.class.getName());

	/**
	 * Shard count used when the configured ShardVal is not positive; with 1, every user ID falls
	 * into shard 0.
	 */
	private static Integer defaultShardVal = 1;

	/**
	 * Plain and TLS ports; initJedisPool takes the port only from these two values, chosen by the
	 * SSL flag.
	 */
	private static Integer defaultPort = 6379;
	private static Integer defaultSSLPort = 6380;
	private static final Integer DEFAULT_DB_NUMBER = 1;
	private static Integer defaultMaxActiveConn = 8;
	private static Integer defaultMaxIdleConn = 8;

	/**
	 * Timeouts in milliseconds; defaultSoTimeout and defaultInfiniteSoTimeout are passed only when
	 * a TLS pool is built.
	 */
	private static Integer defaultReadTimeOut = 5000;
	private static Integer defaultConnectionTimeoutMillis = 5000;
	private static Integer defaultSoTimeout = 5000;
	private static Integer defaultInfiniteSoTimeout = 5000;

	/**
	 * Returns actualVal unless it is null; used to fall back to DB 1 when a shard has no stored DB
	 * number.
	 */
	private static <T> T getDefaultIfNull(T actualVal, T defaultVal) {
		if (Objects.nonNull(actualVal)) {
			return actualVal;
		}
		return defaultVal;
	}

	/**
	 * @name buildPoolConfig
	 * @description This method is to build JedisPoolConfig
	 * @param maxActiveConn
	 * @param maxIdleConn
	 * @return JedisPoolConfig
	 */
	public static JedisPoolConfig buildPoolConfig(final Integer maxActiveConn, final Integer maxIdleConn) {
		// Total connections are capped at maxActiveConn, idle ones may grow to twice maxIdleConn
		// and at least maxIdleConn are kept idle; the defaults 8 and 8 give max total 8, max idle
		// 16, min idle 8. A null argument fails on unboxing.
		final JedisPoolConfig poolConfig = new JedisPoolConfig();
		poolConfig.setMaxTotal(maxActiveConn);
		poolConfig.setMaxIdle(maxIdleConn * 2);
		poolConfig.setMinIdle(maxIdleConn);
		return poolConfig;
	}

	/**
	 * @name initialize
	 * @description This method is to initialize or re-initialize Jedis Pool
	 * @param poolName
	 * @param categoryName
	 */
	public static void initialize(String poolName, String categoryName) throws Exception {
		// Uses the default sizes 8 and 8 and the default timeouts.
		final JedisPoolConfig poolConfig = buildPoolConfig(defaultMaxActiveConn, defaultMaxIdleConn);
		// A name already carrying _hmc_ keeps its suffix as the shard, so orders_hmc_3 stays as
		// is; a plain name gets user ID 0, which getShardID maps to shard 0, giving orders_hmc_0.
		// The text after _hmc_ must parse as a long.
		Long userID = poolName.split("_hmc_").length > 1 ? Long.valueOf(poolName.split("_hmc_")[1]) : Long.valueOf(0);
		poolName = poolName.split("_hmc_").length > 1 ? poolName : getPoolName(poolName, categoryName, userID);
		init(poolName, categoryName, poolConfig, defaultMaxActiveConn, defaultConnectionTimeoutMillis,
				defaultReadTimeOut);
	}

	/**
	 * @name initialize
	 * @description This method is to initialize or re-initialize Jedis Pool
	 * @param poolName
	 * @param poolConfig
	 */
	public static void initialize(String poolName, String categoryName, JedisPoolConfig poolConfig) throws Exception {
		// Same naming as the default overload; the given poolConfig is used only while shard 0 of
		// this base name has no stored config.
		Long userID = poolName.split("_hmc_").length > 1 ? Long.valueOf(poolName.split("_hmc_")[1]) : Long.valueOf(0);
		poolName = poolName.split("_hmc_").length > 1 ? poolName : getPoolName(poolName, categoryName, userID);
		init(poolName, categoryName, poolConfig, defaultMaxActiveConn, defaultConnectionTimeoutMillis,
				defaultReadTimeOut);
	}

	/**
	 * @name initialize
	 * @description This method is to initialize or re-initialize Jedis Pool
	 * @param poolName
	 * @param maxActiveConn
	 */
	public static void initialize(String poolName, String categoryName, Integer maxActiveConn) throws Exception {
		// maxActiveConn caps the pool total and is also recorded in poolNameVSMaxConnection; idle
		// sizing keeps the default.
		final JedisPoolConfig poolConfig = buildPoolConfig(maxActiveConn, defaultMaxIdleConn);
		Long userID = poolName.split("_hmc_").length > 1 ? Long.valueOf(poolName.split("_hmc_")[1]) : Long.valueOf(0);
		poolName = poolName.split("_hmc_").length > 1 ? poolName : getPoolName(poolName, categoryName, userID);
		init(poolName, categoryName, poolConfig, maxActiveConn, defaultConnectionTimeoutMillis, defaultReadTimeOut);
	}

	/**
	 * @name initialize
	 * @description This method is to initialize or re-initialize Jedis Pool
	 * @param poolName
	 * @param maxActiveConn
	 */
	public static void initialize(String poolName, String categoryName, Integer maxActiveConn, Integer maxIdleConn,
			Integer connectionTimeoutMillis, Integer readTimeOut) throws Exception {
		// connectionTimeoutMillis is replaced in initJedisPool by shard 0's stored timeout when
		// one exists for this base name.
		final JedisPoolConfig poolConfig = buildPoolConfig(maxActiveConn, maxIdleConn);
		Long userID = poolName.split("_hmc_").length > 1 ? Long.valueOf(poolName.split("_hmc_")[1]) : Long.valueOf(0);
		poolName = poolName.split("_hmc_").length > 1 ? poolName : getPoolName(poolName, categoryName, userID);
		init(poolName, categoryName, poolConfig, maxActiveConn, connectionTimeoutMillis, readTimeOut);
	}

	/**
	 * @name getShardID
	 * @description This method is to get shard id with the user id
	 * @param poolName
	 * @param userID
	 * @return shard id
	 */
	public static Integer getShardID(String poolName, Long userID) throws Exception {
		// A null user ID yields shard 0. Otherwise the shard count comes from the category's
		// ShardVal key, falling back to 1 when not positive, and the shard is the remainder: user
		// 17 with ShardVal 4 gives 17 % 4 = 1. The category is found by base name, so it is known
		// only after that base name has connected once.
		if (Objects.nonNull(userID)) {
			final String categoryName = mainPoolNameVSCategoryName.get(poolName.split("_hmc_")[0]);
			final Integer shardVal = Configuration.getInteger("ecg.caching." + categoryName + "ShardVal") > 0
					? Configuration.getInteger("ecg.caching." + categoryName + "ShardVal")
					: defaultShardVal;
			// toIntExact cannot overflow, since the remainder is smaller in magnitude than the int
			// shard count.
			return Math.toIntExact(userID % shardVal);
		}
		return 0;
	}

	/**
	 * @name getPoolName
	 * @description This method is to get pool name with shard id
	 * @param poolName
	 * @return
	 */
	public static String getPoolName(String poolName, String categoryName, Long userID) throws Exception {
		// Appends _hmc_ and the shard ID to the base name; categoryName plays no part, as
		// getShardID finds the category through mainPoolNameVSCategoryName.
		final StringBuilder sb = new StringBuilder(poolName);
		if (Objects.nonNull(userID)) {
			final Integer shardID = getShardID(poolName, userID);
			sb.append("_hmc_").append(String.valueOf(shardID));
		} else {
			sb.append("_hmc_" + 0);
		}
		return sb.toString();
	}

	/**
	 * Rejects a shard name that already has a category entry, which exists only after a successful
	 * initialization.
	 */
	private static void poolNameExist(String poolName) throws Exception {
		if (poolNameVSCategoryName.containsKey(poolName))
			throw new Exception("Already intialized a redis category with pool name :" + poolName
					+ ". Please initialize with a new pool name.");
	}

	/**
	 * Rejects a shard name that already has a stored pool.
	 */
	private static void poolExist(String key) throws Exception {
		if (poolNameVSPool.containsKey(key))
			throw new Exception("Already intialized a redis connection pool with pool name :" + key
					+ ". Please initialize with a new pool name.");
	}

	/**
	 * Getters call this first: a base name is accepted only after some shard of it has connected,
	 * because only initJedisPool writes this map.
	 */
	private static void mainPoolExist(String key) throws Exception {
		if (!mainPoolNameVSCategoryName.containsKey(key))
			throw new Exception("Intialization of redis connection pool with pool name : " + key
					+ " failed due to missing category name. Please initialize with a category name.");
	}

	/**
	 * @name init
	 * @description This method is to init Jedis Pool
	 * @param poolName
	 * @param poolConfig
	 * @param maxActiveConnections
	 */

	private static void init(String poolName, String categoryName, JedisPoolConfig poolConfig,
			Integer maxActiveConnections, Integer connectionTimeoutMillis, Integer readTimeOut) throws Exception {
		// Delegates directly; every map change happens in initJedisPool.
		initJedisPool(poolName, categoryName, poolConfig, maxActiveConnections, connectionTimeoutMillis, readTimeOut);
	}

	/**
	 * 
	 * @param poolConfig
	 * @param redisIPAddress
	 * @param redisPort
	 * @param connectionTimeoutMillis
	 * @param redisUsername
	 * @param redisPassword
	 * @param redisDB
	 * @param isSSLEnabled
	 * @return
	 */
	private static JedisPool connectToJedisPool(JedisPoolConfig poolConfig, String redisIPAddress, Integer redisPort,
			Integer connectionTimeoutMillis, String redisUsername, String redisPassword, Integer redisDB,
			boolean isSSLEnabled) {
		// With TLS, hostname verification is switched on through the HTTPS endpoint-identification
		// algorithm and no client certificate is requested; a failure to build the SSLContext
		// becomes a RuntimeException. The TLS pool uses the fixed 5000 ms socket timeouts, not a
		// caller value, and initJedisPool pings each new pool before accepting it.
		JedisPool jedisPool = null;
		if (isSSLEnabled) {
			SSLParameters sslParameters = new SSLParameters();
			sslParameters.setNeedClientAuth(false);
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			SSLSocketFactory sslSocketFactory;
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// Default trust managers validate the server certificate chain
				sslContext.init(null, null, new SecureRandom());
				sslSocketFactory = sslContext.getSocketFactory();
			} catch (Exception e) {
				throw new RuntimeException("Failed to initialize SSLContext", e);
			}
			jedisPool = new JedisPool(poolConfig, redisIPAddress, redisPort, connectionTimeoutMillis, defaultSoTimeout,
					defaultInfiniteSoTimeout, redisUsername, redisPassword, redisDB, null, true, sslSocketFactory,
					sslParameters, null);
		} else {
			jedisPool = new JedisPool(poolConfig, redisIPAddress, redisPort, connectionTimeoutMillis, redisUsername,
					redisPassword, redisDB);
		}

		return jedisPool;

	}

	/**
	 * 
	 * @param redisIPAddress
	 * @param jedisPool
	 * @return
	 */
	private static boolean checkIfJedisConnected(String redisIPAddress, JedisPool jedisPool) {
		// Borrows one connection and sends PING; true only if both succeed. Only
		// JedisConnectionException is caught and logged, so other exceptions reach the caller. The
		// connection is closed in finally, which hands it back to the pool.
		boolean isJedisConnected = false;
		Jedis checkJedisObj = null;
		try {
			checkJedisObj = jedisPool.getResource();
			checkJedisObj.ping();
			isJedisConnected = true;
		} catch (JedisConnectionException e) {
			LOGGER.log(Level.FINE, "Exception :: {0} ", new Object[] { e.getMessage() });
			LOGGER.log(Level.FINE, "HyperMemClient Pool Connection established to redis IP {0} failed!",
					new Object[] { redisIPAddress });
		} finally {
			if (checkJedisObj != null) {
				checkJedisObj.close();
			}
		}
		return isJedisConnected;
	}

	/**
	 * @name initJedisPool
	 * @description This method is to initialize the Jedis Pool
	 * @param poolName
	 * @param poolConfig
	 * @param maxActiveConnections
	 */

	private static void initJedisPool(String poolName, String categoryName, JedisPoolConfig poolConfig,
			Integer maxActiveConnections, Integer connectionTimeoutMillis, Integer readTimeOut) throws Exception {
		// Read before any map changes so the final log line can tell a rebuild from a first setup.
		boolean reinitialization = poolNameVSPool.containsKey(poolName);
		LOGGER.log(Level.FINE, "categoryName :: {0}", new Object[] { categoryName });
		LOGGER.log(Level.FINE, "poolName :: {0}", new Object[] { poolName });
		// The suffix after _hmc_ selects the per-shard configuration keys, so orders_hmc_2 reads
		// the category's Ip2, DB2, SSL2 and so on; a non-numeric suffix throws
		// NumberFormatException.
		final Integer shardID = Integer.parseInt(poolName.split("_hmc_")[1]);
		// Once shard 0 of a base name is stored, its timeout and pool config replace the
		// arguments, so every shard and every re-initialization of that base name share them.
		connectionTimeoutMillis = poolNameVSConnectionTimeout.containsKey(poolName.split("_hmc_")[0] + "_hmc_0")
				? poolNameVSConnectionTimeout.get(poolName.split("_hmc_")[0] + "_hmc_0")
				: connectionTimeoutMillis;
		poolConfig = poolnameVSPoolConfig.containsKey(poolName.split("_hmc_")[0] + "_hmc_0")
				? poolnameVSPoolConfig.get(poolName.split("_hmc_")[0] + "_hmc_0")
				: poolConfig;
		final String redisIPAddressConfig = Configuration.getString("ecg.caching." + categoryName + "Ip" + shardID);
		// Brackets and double quotes are stripped and the rest split on commas with any
		// surrounding spaces, so ["a", "b"] gives the candidates a and b, tried in that order.
		final String redisIpAddressArrStr = redisIPAddressConfig.replaceAll("[\\[\\]\"]", "");

		final String[] redisIPAddressArr = redisIpAddressArrStr.split("\\s*,\\s*");
		LOGGER.log(Level.FINE, "redisIPAddressArr :: {0}", new Object[] { redisIPAddressArr[0] });
		final Integer ipArrLength = redisIPAddressArr.length;

		String redisIPAddress = "";

		Integer redisPort = defaultPort;
		// Any configured DB of 0 or more is used; a negative value falls back to DB 1.
		final Integer redisDB = Configuration.getInteger("ecg.caching." + categoryName + "DB" + shardID) > -1
				? Configuration.getInteger("ecg.caching." + categoryName + "DB" + shardID)
				: DEFAULT_DB_NUMBER;
		final String redisTiering = Configuration.getString("ecg.caching." + categoryName + "Tiering" + shardID);
		// Tiering is on only for a case-insensitive "true"; null, empty or any other text means
		// off.
		final boolean redisTieringBool = Objects.nonNull(redisTiering) && redisTiering.length() > 0
				&& redisTiering.equalsIgnoreCase("true");
		String redisUsername = null;
		String redisPassword = null;

		redisUsername = Configuration.getString("ecg.caching." + categoryName + "Username" + shardID);
		redisPassword = Configuration.getString("ecg.caching." + categoryName + "Password" + shardID);
		final String isSSLEnabledStr = Configuration.getString("ecg.caching." + categoryName + "SSL" + shardID);
		// The SSL flag also switches the port from 6379 to 6380.
		boolean isSSLEnabled = isSSLEnabledStr != null && isSSLEnabledStr.equalsIgnoreCase("true");
		if (isSSLEnabled) {

			redisPort = defaultSSLPort;
		}

		JedisPool jedisPool = null;
		boolean isJedisConnected = false;

		// Tries each candidate address in order and stops at the first pool that answers PING;
		// each failed pool is closed before moving on, so only the winning pool stays open.
		Integer checkingCounter = 0;
		while (!isJedisConnected && checkingCounter < ipArrLength) {

			redisIPAddress = redisIPAddressArr[checkingCounter];

			// Without a password the username is dropped too, so the pool connects with no
			// credentials.
			if (redisPassword != null) {

				jedisPool = connectToJedisPool(poolConfig, redisIPAddress, redisPort, connectionTimeoutMillis,
						redisUsername, redisPassword, redisDB, isSSLEnabled);

			} else {

				jedisPool = connectToJedisPool(poolConfig, redisIPAddress, redisPort, connectionTimeoutMillis, null,
						null, redisDB, isSSLEnabled);

			}

			isJedisConnected = checkIfJedisConnected(redisIPAddress, jedisPool);
			if (!isJedisConnected) {
				jedisPool.close();
			}

			checkingCounter++;
		}
		// On success the previous pool under the same name is closed first; a close error is only
		// logged.
		if (isJedisConnected) {
			final JedisPool oldJedisPool = poolNameVSPool.get(poolName);
			if (oldJedisPool != null) {
				try {
					oldJedisPool.close();

				} catch (Exception ex) {
					LOGGER.log(Level.FINE, "Error while closing HyperMemClient Pool Connection. Error :: {0}",
							new Object[] { ex.getMessage() });
				}
			} else {
				LOGGER.log(Level.FINE, "HyperMemClient Pool doesn't exists!");
			}
			LOGGER.log(Level.FINE, "HyperMemClient Pool Connection established to redis IP {0}!",
					new Object[] { redisIPAddress });
			// Every per-shard map is overwritten with this attempt's values, and the base name is
			// linked to its category, which lets mainPoolExist and getShardID work for it
			// afterwards.
			mainPoolNameVSCategoryName.put(poolName.split("_hmc_")[0], categoryName);
			poolNameVSIp.put(poolName, redisIPAddress);
			poolNameVSPort.put(poolName, redisPort);
			poolNameVSDBNo.put(poolName, redisDB);
			poolNameVSTiering.put(poolName, redisTieringBool);
			poolNameVSMaxConnection.put(poolName, maxActiveConnections);
			poolNameVSConnectionTimeout.put(poolName, connectionTimeoutMillis);
			poolnameVSPoolConfig.put(poolName, poolConfig);
			// The pool is stored after its address, port, DB and tiering flag, and the category
			// entry last, so a reader that finds the category entry also finds the pool.
			poolNameVSPool.put(poolName, jedisPool);
			poolNameVSCategoryName.put(poolName, categoryName);
			if (reinitialization) {
				LOGGER.log(Level.FINE, "JedisPool: {0} has been re-initialized successfully.... ",
						new Object[] { poolName });
			} else {
				LOGGER.log(Level.FINE,
						"JedisPool has been initialized successfully.... Cluster IP: {0}, Port: {1}, PoolName: {2}, DB No: {3}",
						new Object[] { redisIPAddress, redisPort, poolName, redisDB });
			}
		} else {
			// If no address answers, no map is touched: a first-time name stays uninitialized and
			// a rebuild leaves the old pool and settings in place. Nothing is thrown, so callers
			// see this only through the maps.
			LOGGER.log(Level.FINE,
					"JedisPool initialization failed.... Cluster IP: {0}, Port: {1}, PoolName: {2}, DB No: {3}",
					new Object[] { redisIPAddress, redisPort, poolName, redisDB });
		}

	}

	/**
	 * @name getHyperMemPool
	 * @description This method is to get Jedis Pool from Jedis Pool Map
	 * @param poolName
	 * @return Jedis Pool
	 * @throws Exception
	 */

	public static JedisPool getHyperMemPool(String poolName) throws Exception {
		// Takes a base name only: it must already be in mainPoolNameVSCategoryName, and user ID 0
		// always selects shard 0.
		mainPoolExist(poolName);
		poolName = getPoolName(poolName, mainPoolNameVSCategoryName.get(poolName), 0L);
		JedisPool jedisPool = null;
		// Check, lock, check again, so concurrent first calls initialize the shard once; the
		// lookup after the lock can still return null when no address was reachable.
		if (!poolNameVSCategoryName.containsKey(poolName)) {
			synchronized (HyperMemClient.class) {
				if (!poolNameVSCategoryName.containsKey(poolName)) {
					initialize(poolName, mainPoolNameVSCategoryName.get(poolName.split("_hmc_")[0]));
				}
			}
			jedisPool = poolNameVSPool.get(poolName);
		} else {
			jedisPool = poolNameVSPool.get(poolName);

			final String redisIPAddress = poolNameVSIp.get(poolName);

			LOGGER.log(Level.FINE, "JedisPool: {0} has been retrieved successfully.... Cluster IP: {1}",
					new Object[] { poolName.split("_hmc_")[0], redisIPAddress });

			// An existing pool is pinged on every call, and a failed ping rebuilds it through
			// initialize before the map is read again.
			final boolean isJedisConnected = checkIfJedisConnected(redisIPAddress, jedisPool);
			if (!isJedisConnected) {
				LOGGER.log(Level.FINE,
						"JedisPool: {0} that has been retrieved is failing connection.... Cluster IP: {1}",
						new Object[] { poolName.split("_hmc_")[0], poolNameVSIp.get(poolName) });
				initialize(poolName, mainPoolNameVSCategoryName.get(poolName.split("_hmc_")[0]));
				jedisPool = poolNameVSPool.get(poolName);
			}
		}
		return jedisPool;
	}

	/**
	 * @name getHyperMemPool
	 * @description This method is to get Jedis Pool from Jedis Pool Map
	 * @param poolName
	 * @param poolConfig
	 * @return Jedis Pool
	 * @throws Exception
	 */

	public static JedisPool getHyperMemPool(String poolName, JedisPoolConfig poolConfig) throws Exception {
		// Same flow as the single-argument getter, but poolConfig reaches initialize; it takes
		// effect only while shard 0 of this base name has no stored config.
		mainPoolExist(poolName);
		poolName = getPoolName(poolName, mainPoolNameVSCategoryName.get(poolName), 0L);
		JedisPool jedisPool = null;
		if (!poolNameVSCategoryName.containsKey(poolName)) {
			synchronized (HyperMemClient.class) {
				if (!poolNameVSCategoryName.containsKey(poolName)) {
					initialize(poolName, mainPoolNameVSCategoryName.get(poolName.split("_hmc_")[0]), poolConfig);
				}
			}
			jedisPool = poolNameVSPool.get(poolName);
		} else {
			jedisPool = poolNameVSPool.get(poolName);

			final String redisIPAddress = poolNameVSIp.get(poolName);

			LOGGER.log(Level.FINE, "JedisPool: {0} has been retrieved successfully.... Cluster IP: {1}",
					new Object[] { poolName.split("_hmc_")[0], redisIPAddress });

			final boolean isJedisConnected = checkIfJedisConnected(redisIPAddress, jedisPool);
			if (!isJedisConnected) {
				LOGGER.log(Level.FINE,
						"JedisPool: {0} that has been retrieved is failing connection.... Cluster IP: {1}",
						new Object[] { poolName.split("_hmc_")[0], poolNameVSIp.get(poolName) });
				initialize(poolName, mainPoolNameVSCategoryName.get(poolName.split("_hmc_")[0]), poolConfig);
				jedisPool = poolNameVSPool.get(poolName);
			}
		}
		return jedisPool;
	}

	/**
	 * @name getHyperMemPool
	 * @description This method is to get Jedis Pool from Jedis Pool Map
	 * @param poolName
	 * @param userID
	 * @return Jedis Pool
	 * @throws Exception
	 */

	public static JedisPool getHyperMemPool(String poolName, Long userID) throws Exception {
		// The user ID picks the shard through getShardID, so user 17 with ShardVal 4 looks up
		// orders_hmc_1, and each shard name gets its own pool on first use.
		mainPoolExist(poolName);
		poolName = getPoolName(poolName, mainPoolNameVSCategoryName.get(poolName), userID);
		JedisPool jedisPool = null;
		if (!poolNameVSCategoryName.containsKey(poolName)) {
			synchronized (HyperMemClient.class) {
				if (!poolNameVSCategoryName.containsKey(poolName)) {
					initialize(poolName, mainPoolNameVSCategoryName.get(poolName.split("_hmc_")[0]));
				}
			}
			jedisPool = poolNameVSPool.get(poolName);
		} else {

			jedisPool = poolNameVSPool.get(poolName);
			final String redisIPAddress = poolNameVSIp.get(poolName);

			LOGGER.log(Level.FINE, "JedisPool: {0} has been retrieved successfully.... Cluster IP: {1}",
					new Object[] { poolName.split("_hmc_")[0], redisIPAddress });

			final boolean isJedisConnected = checkIfJedisConnected(redisIPAddress, jedisPool);
			if (!isJedisConnected) {
				LOGGER.log(Level.FINE,
						"JedisPool: {0} that has been retrieved is failing connection.... Cluster IP: {1}",
						new Object[] { poolName.split("_hmc_")[0], poolNameVSIp.get(poolName) });
				initialize(poolName, mainPoolNameVSCategoryName.get(poolName.split("_hmc_")[0]));
				jedisPool = poolNameVSPool.get(poolName);
			}
		}
		return jedisPool;
	}

	/**
	 * @name getHyperMemPool
	 * @description This method is to get Jedis Pool from Jedis Pool Map
	 * @param poolName
	 * @param poolConfig
	 * @param userID
	 * @return Jedis Pool
	 * @throws Exception
	 */

	public static JedisPool getHyperMemPool(String poolName, JedisPoolConfig poolConfig, Long userID) throws Exception {
		// Combines the user-ID shard choice with a caller pool config, subject to the same shard-0
		// config override.
		mainPoolExist(poolName);
		poolName = getPoolName(poolName, mainPoolNameVSCategoryName.get(poolName), userID);
		JedisPool jedisPool = null;
		if (!poolNameVSCategoryName.containsKey(poolName)) {
			synchronized (HyperMemClient.class) {
				if (!poolNameVSCategoryName.containsKey(poolName)) {
					initialize(poolName, mainPoolNameVSCategoryName.get(poolName.split("_hmc_")[0]), poolConfig);
				}
			}
			jedisPool = poolNameVSPool.get(poolName);
		} else {

			jedisPool = poolNameVSPool.get(poolName);
			final String redisIPAddress = poolNameVSIp.get(poolName);

			LOGGER.log(Level.FINE, "JedisPool: {0} has been retrieved successfully.... Cluster IP: {1}",
					new Object[] { poolName.split("_hmc_")[0], redisIPAddress });

			final boolean isJedisConnected = checkIfJedisConnected(redisIPAddress, jedisPool);
			if (!isJedisConnected) {
				LOGGER.log(Level.FINE,
						"JedisPool: {0} that has been retrieved is failing connection.... Cluster IP: {1}",
						new Object[] { poolName.split("_hmc_")[0], poolNameVSIp.get(poolName) });
				initialize(poolName, mainPoolNameVSCategoryName.get(poolName.split("_hmc_")[0]), poolConfig);
				jedisPool = poolNameVSPool.get(poolName);
			}
		}
		return jedisPool;
	}

	/**
	 * @name getHyperMemConnection
	 * @description This method is to get Jedis Pool from Jedis Pool Map and the
	 *              connection from it
	 * @param poolName
	 * @return Jedis from Jedis Pool
	 * @throws Exception
	 */

	public Jedis getHyperMemConnection(String poolName) throws Exception {
		// Borrows from shard 0 of the base name, then recomputes the same shard name to read the
		// stored address, tiering flag and DB number, with DB 1 if none is stored.
		Jedis jedis = null;

		try {
			jedis = getHyperMemPool(poolName, 0L).getResource();
			poolName = getPoolName(poolName, mainPoolNameVSCategoryName.get(poolName), 0L);
			final String ip = poolNameVSIp.get(poolName);
			// Unboxing throws NullPointerException if no tiering flag is stored for this shard
			// name.
			final boolean tiering = poolNameVSTiering.get(poolName);
			final Integer dbNo = getDefaultIfNull(poolNameVSDBNo.get(poolName), DEFAULT_DB_NUMBER);
			// Wrapping into WrappedJedis is bracketed by start and complete of a
			// RedisConnectionCall built from the address, shard name and DB number.
			final RedisConnectionCall call = RedisConnectionCall.newInstance(ip, poolName, dbNo);
			call.start();
			jedis = new WrappedJedis(jedis, ip, poolName, 0L, tiering, this);
			call.complete();
		} catch (Exception ex) {
			// Every failure, including a null pool from getHyperMemPool, is logged at FINE and
			// rethrown unchanged.
			LOGGER.log(Level.FINE, "Error in getHyperMemConnection() 1 :: " + ex.getMessage(), ex);
			throw ex;
		}

		return jedis;
	}

	/**
	 * @name getHyperMemConnection
	 * @description This method is to get Jedis Pool from Jedis Pool Map.. connection
	 *              from Jedis Pool
	 * @param poolName
	 * @param userID
	 * @return jedis from jedis pool
	 * @throws Exception
	 */

	public Jedis getHyperMemConnection(String poolName, Long userID) throws Exception {
		// Same as the shard-0 version, except the user ID chooses the shard for both the pool and
		// the stored details and is passed on to the wrapper.
		Jedis jedis = null;

		try {
			jedis = getHyperMemPool(poolName, userID).getResource();
			poolName = getPoolName(poolName, mainPoolNameVSCategoryName.get(poolName), userID);
			final String ip = poolNameVSIp.get(poolName);
			final boolean tiering = poolNameVSTiering.get(poolName);
			final Integer dbNo = getDefaultIfNull(poolNameVSDBNo.get(poolName), DEFAULT_DB_NUMBER);
			final RedisConnectionCall call = RedisConnectionCall.newInstance(ip, poolName, dbNo);
			call.start();
			jedis = new WrappedJedis(jedis, ip, poolName, userID, tiering, this);
			call.complete();
		} catch (Exception ex) {
			LOGGER.log(Level.FINE, "Error in getHyperMemConnection() 2 :: " + ex.getMessage(), ex);
			throw ex;
		}

		return jedis;
	}

	/**
	 * @name returnHyperMem
	 * @description This method is to return back the jedis connection to Jedis Pool
	 * @param jedis
	 * @throws Exception
	 */

	public static void returnHyperMem(Jedis jedis) throws Exception {
		// A null argument is ignored. For a connection borrowed from a JedisPool, close hands it
		// back to its pool; any exception is logged and not rethrown despite the throws clause.
		try {
			if (Objects.nonNull(jedis)) {
				jedis.close();
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception returning HyperMem connection :: ", ex);
			LOGGER.log(Level.FINE, ex.getMessage(), ex);
		}
	}

}
