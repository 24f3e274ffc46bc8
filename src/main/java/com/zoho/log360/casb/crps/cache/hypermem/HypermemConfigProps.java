/*
 * Owner-library configuration for the cache. Each method maps a key in
 * resources/properties/hypermem.properties under the working directory to a typed value. When the
 * key is absent, the annotated default is used. HypermemConfigCreator copies the pool settings
 * into a Jedis pool config, converting the long timing values from milliseconds.
 */
package com.zoho.log360.casb.crps.cache.hypermem;

import com.zoho.log360.casb.crps.config.props.BaseProps;

import org.aeonbits.owner.Config.DefaultValue;
import org.aeonbits.owner.Config.Key;
import org.aeonbits.owner.Config.Sources;
import org.aeonbits.owner.ConfigCache;

@Sources({ "file:${user.dir}/resources/properties/hypermem.properties" })
public interface HypermemConfigProps extends BaseProps {
    @Key("com.zoho.log360.hypermem.poolName")
    @DefaultValue("crps-hypermem-pool")
    String poolName();
    
    @Key("com.zoho.log360.hypermem.categoryName")
    @DefaultValue("crps-category")
    String categoryName();

    // Caps the total number of pooled connections. maxIdle and minIdle bound how many idle
    // connections are kept within that total.
    @Key("com.zoho.log360.hypermem.maxTotal")
    @DefaultValue("100")
    int maxTotal();

    @Key("com.zoho.log360.hypermem.maxIdle")
    @DefaultValue("50")
    int maxIdle();

    @Key("com.zoho.log360.hypermem.minIdle")
    @DefaultValue("10")
    int minIdle();

    // Milliseconds a borrower may wait for a free connection.
    @Key("com.zoho.log360.hypermem.maxWait")
    @DefaultValue("1000")
    long maxWait();

    @Key("com.zoho.log360.hypermem.testOnBorrow")
    @DefaultValue("true")
    boolean testOnBorrow();

    @Key("com.zoho.log360.hypermem.testOnReturn")
    @DefaultValue("true")
    boolean testOnReturn();

    @Key("com.zoho.log360.hypermem.testWhileIdle")
    @DefaultValue("true")
    boolean testWhileIdle();

    // Milliseconds a connection may sit idle before the evictor may close it. The evictor runs
    // every timeBetweenEvictionRuns ms and checks numTestsPerEvictionRun connections per run.
    @Key("com.zoho.log360.hypermem.minEvictableIdleTime")
    @DefaultValue("60000")
    long minEvictableIdleTime();

    @Key("com.zoho.log360.hypermem.timeBetweenEvictionRuns")
    @DefaultValue("30000")
    long timeBetweenEvictionRuns();

    @Key("com.zoho.log360.hypermem.numTestsPerEvictionRun")
    @DefaultValue("3")
    int numTestsPerEvictionRun();

    @Key("com.zoho.log360.hypermem.blockWhenExhausted")
    @DefaultValue("true")
    boolean blockWhenExhausted();
    
    @Key("com.zoho.log360.hypermem.username")
    @DefaultValue("hypermem-app")
    String username();

    @Key("com.zoho.log360.hypermem.password")
    @DefaultValue("")
    String password();

    @Key("com.zoho.log360.hypermem.maxRetryAttempts")
    @DefaultValue("3")
    int maxRetryAttempts();

    @Key("com.zoho.log360.hypermem.retryDelay")
    @DefaultValue("1000")
    long retryDelay();

    @Key("com.zoho.log360.hypermem.healthCheckEnabled")
    @DefaultValue("true")
    boolean healthCheckEnabled();

    @Key("com.zoho.log360.hypermem.healthCheckIntervalSeconds")
    @DefaultValue("120")
    long healthCheckIntervalSeconds();


    static HypermemConfigProps props() {
        // ConfigCache hands back the same instance for this interface on later calls. The system
        // properties are passed as imports when it is first created.
        return ConfigCache.getOrCreate(HypermemConfigProps.class, System.getProperties());
    }
}
