/*
 * Hands out Jedis connections for a cache configuration, taking one of two routes. Cluster
 * configurations go through one ConnectionPoolHandler from ConnectionPoolFactory: init sets up
 * either the SAS cache or a credential provider, then each configuration's named pool is built
 * once, recorded in initializedConfigs, and connections are fetched by pool name and, for sharded
 * SAS configurations, by shard. Other configuration types get a JedisSentinelPool built from the
 * configured sentinel list and kept per configuration in sentinelPools. The TLS socket factory and
 * parameters are built lazily once per class and shared by every sentinel pool.
 */
package com.zoho.security.agent.ratelimiter.server;

import com.google.common.base.Splitter;
import com.zoho.jedis.v448.DefaultJedisClientConfig;
import com.zoho.jedis.v448.HostAndPort;
import com.zoho.jedis.v448.Jedis;
import com.zoho.jedis.v448.JedisPoolConfig;
import com.zoho.jedis.v448.JedisSentinelPool;
import com.zoho.sas.cache.redis.RedisUtil;
import com.zoho.zcp.cache.cp.v100.ConnectionPoolFactory;
import com.zoho.zcp.cache.cp.v100.ConnectionPoolHandler;
import com.zoho.zcp.cache.cp.v100.RedisPoolConfig;
import com.zoho.zcp.cache.cp.v100.auth.CacheCredential;
import com.zoho.zcp.cache.cp.v100.auth.CachePrivilege;
import com.zoho.zcp.cache.cp.v100.auth.Credential;
import com.zoho.zcp.cb.v100.CircuitBreakerException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

public class ZcpRedisPoolAdapter implements RedisPoolAdapter {

   private static final String REDIS_SERVER_IP = "redis-server-ip";
   private static final Logger LOGGER = Logger.getLogger( ZcpRedisPoolAdapter.class.getName() );

   /**
    * Volatile so the double-checked locking in the two getters below publishes fully built objects
    * to other threads.
    */
   private static volatile SSLSocketFactory sslSocketFactory;
   private static volatile SSLParameters sslParameters;
   private static final String TLS_V_1_2 = "TLSv1.2";

   /**
    * Uses double-checked locking on the class monitor. Passing null key and trust managers to init
    * makes the context use the JDK defaults. A failure leaves the field null, so a later call
    * tries again; getConnection's generic catch logs the wrapped RuntimeException and returns
    * null.
    */
   private static SSLSocketFactory getSSLSocketFactory() {
      if( sslSocketFactory == null ) {
         synchronized( ZcpRedisPoolAdapter.class ) {
            if( sslSocketFactory == null ) {
               try {
                  SSLContext ctx = SSLContext.getInstance( TLS_V_1_2 );
                  ctx.init( null, null, new SecureRandom() );
                  sslSocketFactory = ctx.getSocketFactory();
               } catch( Exception e ) {
                  throw new RuntimeException( "Failed to initialize SSL socket factory for ZCP sentinel pool", e );
               }
            }
         }
      }
      return sslSocketFactory;
   }

   /**
    * Limits the handshake to TLSv1.2. The "HTTPS" endpoint identification makes the client check
    * the server host name against its certificate. The object is filled in through a local before
    * it is assigned, so no thread sees it half configured.
    */
   private static SSLParameters getSSLParameters() {
      if( sslParameters == null ) {
         synchronized( ZcpRedisPoolAdapter.class ) {
            if( sslParameters == null ) {
               SSLParameters params = new SSLParameters();
               params.setProtocols( new String[] { "TLSv1.2" } );
               params.setEndpointIdentificationAlgorithm("HTTPS");
               sslParameters = params;
            }
         }
      }
      return sslParameters;
   }

   /**
    * Stays null until init sees a REDIS_CLUSTER configuration, then is shared by every cluster
    * configuration.
    */
   private ConnectionPoolHandler connectionPoolHandler ;
   /**
    * Configurations whose named pool has already been created; lookups rely on CacheConfiguration
    * equality.
    */
   private Set<CacheConfiguration> initializedConfigs = ConcurrentHashMap.newKeySet();
   private final Map<CacheConfiguration, JedisSentinelPool> sentinelPools = new ConcurrentHashMap<>();

   /**
    * Filled by init only for a SAS-dependent app-team configuration with shard 0, and read by
    * createSasJedisPool for that same case.
    */
   private String sasClusterIP;

   /**
    * Creates the handler only once and only for cluster configurations; later calls do nothing.
    * Exceptions are logged rather than rethrown, so callers carry on with whatever state was
    * reached.
    */
   public void init( CacheConfiguration cacheConfiguration ) throws Exception {

      try {
         if( connectionPoolHandler == null && cacheConfiguration.getConfigurationType() == CacheConfiguration.ConfigurationType.REDIS_CLUSTER ) {
            connectionPoolHandler = ConnectionPoolFactory.getInstance("WAF");

            if( cacheConfiguration.isSasDependant() && cacheConfiguration.isAppTeamCluster() ) {
               connectionPoolHandler.initSasCache();
               // Shard 0 means the SAS cluster address comes from grid configuration instead of a
               // category lookup.
               if( cacheConfiguration.getShard() == 0 ) {
                  sasClusterIP = getSasRedisClusterIP();
               }
            } else {
               connectionPoolHandler.initCacheCredential(getCacheCredential(cacheConfiguration) );
            }
         }
      } catch ( Exception e ) {
         LOGGER.log( Level.SEVERE, "Exception in initializing ZCP redis connection pool handler", e );
      }
   }

   /**
    * Callers must handle null. A CircuitBreakerException reaches the caller, while any other
    * failure is logged and null is returned.
    */
   public Jedis getConnection( CacheConfiguration cacheConfiguration ) {
      Jedis jedis = null;
      try {
         if( cacheConfiguration.getConfigurationType() == CacheConfiguration.ConfigurationType.REDIS_CLUSTER ) {
            jedis = getClusterConnection( cacheConfiguration );
         } else {
            jedis = getSentinelConnection( cacheConfiguration );
         }
      } catch ( CircuitBreakerException e ) {
         throw e;
      } catch( Exception e ) {
         LOGGER.log( Level.SEVERE, "Exception occurred while getting redis connection from ZCP pool handler", e );
      }
      return jedis;
   }

   /**
    * Initializes lazily, then double-checks under this object's monitor so each configuration's
    * pool is created once. The create methods add to initializedConfigs only after pool creation
    * succeeds, so a failed creation is retried on the next call.
    */
   private Jedis getClusterConnection(CacheConfiguration cacheConfiguration) throws Exception {
      if( connectionPoolHandler == null ) {
         init(cacheConfiguration);
      }
      if( ! initializedConfigs.contains(cacheConfiguration) ) {
         synchronized( this ) {
            if( ! initializedConfigs.contains(cacheConfiguration) ) {
               if (cacheConfiguration.isSasDependant() && cacheConfiguration.isAppTeamCluster()) {
                  createSasJedisPool(cacheConfiguration);
               } else {
                  createAgentJedisPool(cacheConfiguration);
               }
            }
         }
      }
      // Only a sharded SAS configuration passes its shard to pick that shard's pool. Every other
      // case is looked up by pool name alone.
      if( ( cacheConfiguration.isSasDependant() && cacheConfiguration.isAppTeamCluster() ) ) {
         if( cacheConfiguration.getShard() != 0 ) {
            return connectionPoolHandler.getRedisConnection( cacheConfiguration.getPoolName(), cacheConfiguration.getShard() );
         } else {
            return connectionPoolHandler.getRedisConnection( cacheConfiguration.getPoolName() );
         }
      } else {
         return connectionPoolHandler.getRedisConnection( cacheConfiguration.getPoolName() );
      }
   }

   /**
    * Double-checked under the map's monitor so one pool is built per configuration. If creation
    * throws, nothing is stored and the next call retries. getResource waits up to maxWait because
    * the pool blocks when exhausted.
    */
   private Jedis getSentinelConnection( CacheConfiguration cacheConfiguration ) {
      JedisSentinelPool pool = sentinelPools.get( cacheConfiguration );
      if( pool == null ) {
         synchronized( sentinelPools ) {
            pool = sentinelPools.get( cacheConfiguration );
            if( pool == null ) {
               pool = createJedisSentinelPool( cacheConfiguration );
               sentinelPools.put( cacheConfiguration, pool );
            }
         }
      }
      return pool.getResource();
   }

   /**
    * The AGENT_READ_WRITE privilege matches the only entry that getCacheCredential puts in its
    * map. With TLS on, the cluster port is also set.
    */
   private void createAgentJedisPool( CacheConfiguration cacheConfiguration ) throws Exception {
      RedisPoolConfig.Builder builder = getRedisPoolConfigBuilder( cacheConfiguration );
      builder.setCachePrivilege(CachePrivilege.AGENT_READ_WRITE);
      if( cacheConfiguration.isTlsEnabled() ) {
         builder.setSsl(true);
         builder.setRedisPort(cacheConfiguration.getClusterPort());
      }
      connectionPoolHandler.initializeJedisPool( cacheConfiguration.getPoolName(), cacheConfiguration.getClusterIP(), builder.build() );
      initializedConfigs.add( cacheConfiguration );
   }

   /**
    * A non-zero shard is initialized by category without an address. Shard 0 relies on
    * sasClusterIP, which init fetched.
    */
   private void createSasJedisPool( CacheConfiguration cacheConfiguration ) throws Exception {
      RedisPoolConfig.Builder builder = getRedisPoolConfigBuilder( cacheConfiguration );
      builder.setCachePrivilege(CachePrivilege.SAS_READ_WRITE);
      if (cacheConfiguration.getShard() != 0) {
         connectionPoolHandler.initializeJedisPoolForCategory(cacheConfiguration.getPoolName(), cacheConfiguration.getCategory(), builder.build());
      } else {
         connectionPoolHandler.initializeJedisPool(cacheConfiguration.getPoolName(), sasClusterIP, builder.build());
      }
      initializedConfigs.add(cacheConfiguration);
   }

   /**
    * Copies only the sizing and timeout settings; callers add the privilege and any TLS options.
    */
   private static RedisPoolConfig.Builder getRedisPoolConfigBuilder( CacheConfiguration cacheConfiguration ) {
      RedisPoolConfig.Builder redisPoolConfigBuilder = new RedisPoolConfig.Builder();
      redisPoolConfigBuilder.setDbName( cacheConfiguration.getDb() );
      redisPoolConfigBuilder.setMaxActiveConn( cacheConfiguration.getMaxTotal() );
      redisPoolConfigBuilder.setMaxIdleConn( cacheConfiguration.getMaxIdle() );
      redisPoolConfigBuilder.setReadTimeoutMillis( cacheConfiguration.getReadTimeoutInMilliSeconds() );
      redisPoolConfigBuilder.setConnectionTimeoutMillis( cacheConfiguration.getConnectionTimeoutInMilliSeconds() );
      redisPoolConfigBuilder.setMaxWaitMillis( cacheConfiguration.getMaxWaitTimeinMilliSeconds() );
      return redisPoolConfigBuilder;
   }

   /**
    * Holds the settings that the master and sentinel connections share; only the master config
    * later gets a database.
    */
   private static DefaultJedisClientConfig.Builder buildJedisClientConfig( CacheConfiguration cacheConfiguration ) {
      return DefaultJedisClientConfig.builder()
          .connectionTimeoutMillis( cacheConfiguration.getConnectionTimeoutInMilliSeconds() )
          .socketTimeoutMillis( cacheConfiguration.getReadTimeoutInMilliSeconds() )
          .user( cacheConfiguration.getUsername() )
          .password( cacheConfiguration.getPassword() );
   }

   /**
    * Builds two client configs because the sentinel connections must not select a database. TLS,
    * when enabled, goes on both with the same shared factory and parameters.
    */
   private JedisSentinelPool createJedisSentinelPool( CacheConfiguration cacheConfiguration ) {
      JedisPoolConfig poolConfig = getJedisPoolConfig( cacheConfiguration );
      DefaultJedisClientConfig.Builder masterClientConfigBuilder = buildJedisClientConfig( cacheConfiguration )
          .database( cacheConfiguration.getDb() );
      DefaultJedisClientConfig.Builder sentinelClientConfigBuilder = buildJedisClientConfig( cacheConfiguration );
      if( cacheConfiguration.isTlsEnabled() ) {
         masterClientConfigBuilder.ssl( true ).sslSocketFactory( getSSLSocketFactory() ).sslParameters( getSSLParameters() );
         sentinelClientConfigBuilder.ssl( true ).sslSocketFactory( getSSLSocketFactory() ).sslParameters( getSSLParameters() );
      }
      DefaultJedisClientConfig masterClientConfig = masterClientConfigBuilder.build();
      DefaultJedisClientConfig sentinelClientConfig = sentinelClientConfigBuilder.build();

      Set<HostAndPort> sentinelHostAndPorts = new HashSet<>();
      for( String sentinel : cacheConfiguration.getSentinels() ) {
         List<String> parts = Splitter.on( ':' ).splitToList( sentinel );
         sentinelHostAndPorts.add( new HostAndPort( parts.get( 0 ), Integer.parseInt( parts.get( 1 ) ) ) );
      }
      return new JedisSentinelPool( cacheConfiguration.getMasterName(), sentinelHostAndPorts, poolConfig, masterClientConfig, sentinelClientConfig );
   }

   private static JedisPoolConfig getJedisPoolConfig( CacheConfiguration cacheConfiguration ) {
      JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
      jedisPoolConfig.setMaxTotal( cacheConfiguration.getMaxTotal() );
      jedisPoolConfig.setMaxIdle( cacheConfiguration.getMaxIdle() );
      // When maxTotal connections are in use, getResource blocks for up to maxWait instead of
      // failing at once.
      jedisPoolConfig.setBlockWhenExhausted( true );
      jedisPoolConfig.setMaxWaitMillis( cacheConfiguration.getMaxWaitTimeinMilliSeconds() );
      return jedisPoolConfig;
   }

   /**
    * The lookup runs inside the provider, not when the credential is built. Outside app-team
    * clusters it reads in two steps: first the property names (e.g. by default the username lives
    * under waf.redis.credential.username), then the values stored under those names.
    */
   private CacheCredential getCacheCredential(CacheConfiguration cacheConfiguration) {
      CacheCredential.Builder cacheCredentialBuilder = new CacheCredential.Builder();
      return cacheCredentialBuilder.setCredentialProvider(() -> {
         Map<CachePrivilege, Credential> privilegeMap = new HashMap<>();
         String username;
         String password;
         if (!cacheConfiguration.isAppTeamCluster()) {
            String usernamePropName = com.zoho.conf.Configuration.getString("waf.redis.ce.username.prop.name", "waf.redis.credential.username");
            String passwordPropName = com.zoho.conf.Configuration.getString("waf.redis.ce.password.prop.name", "waf.redis.credential.password");
            username = com.zoho.conf.Configuration.getString(usernamePropName);
            password = com.zoho.conf.Configuration.getString(passwordPropName);
            LOGGER.log(Level.INFO, "Fetching Redis credentials from configuration.properties. Username prop: {0}, Password prop: {1}",
                new Object[]{usernamePropName, passwordPropName});
         } else {
            username = cacheConfiguration.getUsername();
            password = cacheConfiguration.getPassword();
         }
         privilegeMap.put(CachePrivilege.AGENT_READ_WRITE, new Credential(username, password));
         return privilegeMap;
      }).build();
   }

   /**
    * The grid value "default" means the server was never configured, so an exception is thrown;
    * init catches it and logs it, leaving sasClusterIP null.
    */
   private static String getSasRedisClusterIP() throws Exception {
      String server = RedisUtil.getGridConfDetails(REDIS_SERVER_IP);
      if( "default".equals( server ) ) {
         LOGGER.log( Level.SEVERE, "Redis server details are not configured. So Redis has been disabled. Server : {0}", new Object[]{server} );
         throw new Exception("Redis server details are not configured.");
      }
      return server;
   }
}
