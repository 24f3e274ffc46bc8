/*
 * Collects a service name, region, HTTP settings, signer, retry, backoff and executor choices,
 * then assembles a StratusStorageImpl in build(). build() first resolves the service. It normally
 * looks the service up in region metadata, which a classpath provider loads lazily and caches; for
 * the custom service it asks the ZohoRegion instead. Only after that does build() load an HTTP
 * client and a JSON processor from the classpath, choose a signer that may reuse both, and finish
 * a Configuration with an MD5 checksum interceptor merged in. Every setter changes this one
 * instance and returns it. Once resolved, the region metadata stays cached even if the region is
 * changed later.
 */
package com.zoho.stratus.sdk;

import com.zoho.nebula.requests.HttpClient;
import com.zoho.nebula.requests.HttpClientProvider;
import com.zoho.nebula.requests.HttpConfigurationOption;
import com.zoho.nebula.requests.Url;
import com.zoho.nebula.requests.utils.AttributeMap;
import com.zoho.nebula.requests.utils.CollectionUtils;
import com.zoho.stratus.sdk.annotations.NotThreadSafe;
import com.zoho.stratus.sdk.core.configuration.Configuration;
import com.zoho.stratus.sdk.core.configuration.SdkOption;
import com.zoho.stratus.sdk.core.exception.SdkException;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.http.HttpConfigurationOptions;
import com.zoho.stratus.sdk.core.http.interceptor.Interceptor;
import com.zoho.stratus.sdk.core.http.interceptor.internal.Md5ChecksumInterceptor;
import com.zoho.stratus.sdk.core.http.internal.UserAgentUtils;
import com.zoho.stratus.sdk.core.internal.ClasspathServiceProvider;
import com.zoho.stratus.sdk.core.internal.SdkServiceLoader;
import com.zoho.stratus.sdk.core.internal.SdkServiceProvider;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.core.json.JsonPlugin;
import com.zoho.stratus.sdk.core.regions.RegionMetadata;
import com.zoho.stratus.sdk.core.regions.RegionMetadataProvider;
import com.zoho.stratus.sdk.core.regions.Service;
import com.zoho.stratus.sdk.core.regions.ZohoRegion;
import com.zoho.stratus.sdk.core.retry.backoff.Backoff;
import com.zoho.stratus.sdk.core.retry.backoff.FixedDelayBackoff;
import com.zoho.stratus.sdk.core.retry.strategy.MaxNumberOfRetriesStrategy;
import com.zoho.stratus.sdk.core.retry.strategy.RetryStrategy;
import com.zoho.stratus.sdk.core.signer.NoOpSigner;
import com.zoho.stratus.sdk.core.signer.Signer;
import com.zoho.stratus.sdk.rest.oauth2.BearerTokenService;
import com.zoho.stratus.sdk.rest.oauth2.TokenService;
import com.zoho.stratus.sdk.rest.oauth2.signer.AuthorizationHeaderSigner;
import com.zoho.stratus.sdk.utils.Validate;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Setters write plain fields and the shared configuration builder without synchronization, so one
 * instance should be used by one thread.
 */
@NotThreadSafe
public class StratusStorageBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(StratusStorageBuilder.class);

    /**
     * Service key looked up in the region metadata to find the host of the OAuth2 token server.
     */
    private static final String IAM_SERVICE = "accounts";

    /**
     * Service name that makes build() take the service from the ZohoRegion instead of from region
     * metadata.
     */
    private static final String CUSTOM_SERVICE = "custom";

    private String service = "stratus"; //default

    /**
     * Lookup key for the region metadata provider; the default equals Region.US after the enum
     * overload lowercases it.
     */
    private String region = "us"; //default

    /**
     * When withCustomRegion sets this to a non-null value, getRegionMetadata returns it directly
     * and never consults the classpath provider.
     */
    private RegionMetadata regionMetadata;

    private HttpConfigurationOptions httpConfiguration;

    private Signer signer;

    /**
     * Shared by the OAuth2 token service and the final configuration.
     */
    private ExecutorService executorService=ForkJoinPool.commonPool();

    private boolean useOAuth2 = false;

    /**
     * Read only when the service name equals the custom service.
     */
    private ZohoRegion zohoRegion;

    /**
     * Options accumulate here across setter calls, and build() adds more; setting the same option
     * again replaces the earlier value.
     */
    private Configuration.Builder configurationBuilder = Configuration.builder();

    /**
     * Seeds defaults: an empty interceptor list, an empty header map, no retries, no backoff and
     * the default user agent. The matching setters overwrite these keys.
     */
    private StratusStorageBuilder() {
        configurationBuilder.option(SdkOption.EXECUTION_INTERCEPTORS, new ArrayList<>());
        configurationBuilder.option(SdkOption.ADDITIONAL_HTTP_HEADERS, new LinkedHashMap<>());
        configurationBuilder.option(SdkOption.RETRY_STRATEGY, RetryStrategy.none());
        configurationBuilder.option(SdkOption.BACKOFF, Backoff.none());
        configurationBuilder.option(SdkOption.USER_AGENT, UserAgentUtils.getUserAgentString());
    }

    public static StratusStorageBuilder builder() {
        return new StratusStorageBuilder();
    }

    /**
     * Sets the name of the service to use.
     * Default is {@code stratus}.
     *
     * @param serviceName Stratus service name
     * @return Same builder instance
     */
    public StratusStorageBuilder ofService(String serviceName) {
        this.service = Validate.paramNotBlank(serviceName, "service");
        return this;
    }

    /**
     * The enum name is lowercased before delegating, so Region.UAE becomes "uae" and then passes
     * the blank check in the string overload.
     */
    public StratusStorageBuilder forRegion(Region regionName) {
        return forRegion(Validate.paramNotNull(regionName, "zone").name().toLowerCase());
    }

    public StratusStorageBuilder withCustomRegion(RegionMetadata regionMetadata) {
        this.regionMetadata=regionMetadata;
        return this;
    }

    /**
     * The zone is not checked against known regions here; an unknown zone surfaces only in
     * build(), when the metadata lookup returns empty.
     */
    public StratusStorageBuilder forRegion(String zone) {
        this.region = Validate.paramNotBlank(zone, "zone");
        return this;
    }

    /**
     * Sets the signer instance to pre-process HTTP request before hitting the server normally.
     * The {@link Signer} could modify request (e.g. includes signed headers).
     *
     * @param signer Signer instance to use
     * @return Same builder instance
     */
    public StratusStorageBuilder withRequestSigner(Signer signer) {
        this.signer = Validate.paramNotNull(signer, "Signer");
        return this;
    }

    public StratusStorageBuilder withHttpConfigurations(
            HttpConfigurationOptions configurations) {
        this.httpConfiguration = Validate.paramNotNull(configurations, "'http configurations'");
        return this;
    }

    /**
     * The count is wrapped in a MaxNumberOfRetriesStrategy under the same option key, so whichever
     * of this method or withRetryStrategy runs last wins.
     */
    public StratusStorageBuilder withNumberOfRetries(int retryAttempts) {
        return withRetryStrategy(MaxNumberOfRetriesStrategy.create(retryAttempts));
    }

    public StratusStorageBuilder withRetryStrategy(RetryStrategy strategy) {
        configurationBuilder.option(
                SdkOption.RETRY_STRATEGY,
                Validate.paramNotNull(strategy, "'RetryStrategy'"));
        return this;
    }

    /**
     * The duration must be positive. It is wrapped in a FixedDelayBackoff, which replaces any
     * backoff set earlier through withBackoff.
     */
    public StratusStorageBuilder withRetryDelay(Duration delayDuration) {
        return withBackoff(new FixedDelayBackoff(Validate.isPositive(delayDuration, "'delay'")));
    }

    public StratusStorageBuilder withBackoff(Backoff backoff) {
        configurationBuilder.option(
                SdkOption.BACKOFF,
                Validate.paramNotNull(backoff, "'Backoff'"));
        return this;
    }


    public StratusStorageBuilder withUserAgent(String ua){
        configurationBuilder.option(SdkOption.USER_AGENT, Validate.paramNotNull(ua, "'user-agent'"));
        return this;
    }

    public StratusStorageBuilder withExecutorService(ExecutorService es) {
        executorService=Validate.paramNotNull(es, "'ExecutorService'");
        return this;
    }

    public StratusStorageBuilder useOAuth2() {
        this.useOAuth2 = true;
        return this;
    }

    public StratusStorageBuilder withZohoRegion(ZohoRegion zohoRegion) {
        this.zohoRegion = zohoRegion;
        return this;
    }

    public StratusStorage build() {
        // The service is resolved before any classpath loading, so a bad service or region fails
        // before clients are created. For the custom service, withZohoRegion must have been
        // called, because zohoRegion is dereferenced directly.
        Optional<Service> stratusService = !Objects.equals(this.service,CUSTOM_SERVICE) ? this.getRegionMetadata()
                .getService(this.service) : zohoRegion.getService(CUSTOM_SERVICE);
        if (!stratusService.isPresent()) {
            throw SdkException.builder()
                    .message("invalid service [" + this.service + "] or region [" + this.region + "]")
                    .build();
        }
        // The HTTP client and JSON processor are created once here and shared by the
        // configuration, the signer's token service and the storage instance.
        HttpClient httpClient = getHttpClient();
        Json json = getJsonProcessor();
        configurationBuilder.option(SdkOption.JSON_PROCESSOR, json);
        configurationBuilder.option(SdkOption.HTTP_CLIENT, httpClient);
        configurationBuilder.option(SdkOption.EXECUTOR_SERVICE, executorService);
        // The signer is chosen after the client and JSON processor exist, because the OAuth2
        // branch passes both to the token service.
        final Signer signer = prepareDefaultSigner(httpClient, json);
        configurationBuilder.option(SdkOption.SIGNER, signer);
        // This runs last, because it builds the configuration once to read the interceptor list
        // gathered so far.
        Configuration configuration = finalizeConfiguration(configurationBuilder);
        return new StratusStorageImpl(stratusService.get(), configuration, httpClient, json);
    }

    /**
     * Precedence is an explicit signer first, then OAuth2, then a no-op signer. For example, if
     * withRequestSigner and useOAuth2 are both called, the custom signer is returned and OAuth2 is
     * ignored.
     */
    private Signer prepareDefaultSigner(HttpClient httpClient,  Json json) {
        if(this.signer != null) {
            LOGGER.info("Found custom signer {}", this.signer.getClass().getCanonicalName());
            return this.signer;
        }
        else if(this.useOAuth2) {
            LOGGER.info("OAuth2 feature is enabled");
            // The token server is https on the accounts host from the same region metadata, with
            // the prefetch timeout fixed at 30 seconds. A region without an accounts entry aborts
            // with a local exception.
            Optional<Service> accountsService = getRegionMetadata().getService(IAM_SERVICE);
            if(accountsService.isPresent()) {
                TokenService tokenService = BearerTokenService.builder()
                        .withTokenServerUrl(Url.builder().scheme("https")
                                .host(accountsService.get().getHostName()).build())
                        .withHttpClient(httpClient)
                        .withJsonProcessor(json).withExecutorService(executorService)
                        .withPrefetchTimeout(Duration.ofSeconds(30L)).build();
                return new AuthorizationHeaderSigner(tokenService);
            }
            throw SdkLocalException.create(
                    "No deployment metadata found for Zoho accounts service");
        }
        else {
            LOGGER.info("No Signer provided. Bound signer functionality would be NoOp");
            return new NoOpSigner();
        }
    }

    /**
     * Without HttpConfigurationOptions, the provider's builder is built as is. Otherwise the proxy
     * and every option are copied across and handed to buildWithDefaults.
     */
    private HttpClient getHttpClient() {
        if (httpConfiguration == null) {
            LOGGER.info("No custom HttpConfiguration provided. Creating client from the classpath");
            return loadHttpClientProvider().createHttpClientBuilder().build();
        }
        // The provider is located again through the service loader on this path as well.
        HttpClient.Builder<?> httpClientBuilder = loadHttpClientProvider().createHttpClientBuilder();
        // A proxy is applied only when one is configured; the attribute map carries no proxy
        // entry.
        if (httpConfiguration.getProxyConfiguration() != null) {
            LOGGER.info("Adding ProxyConfiguration");
            httpClientBuilder.proxyConfiguration(httpConfiguration.getProxyConfiguration());
        }

        // Every option is copied unconditionally, whatever value the configuration object holds
        // for it.
        AttributeMap.Builder attributeBuilder = AttributeMap.builder();
        attributeBuilder.put(HttpConfigurationOption.READ_TIMEOUT, httpConfiguration.getSocketReadTimeout());
        attributeBuilder.put(HttpConfigurationOption.WRITE_TIMEOUT, httpConfiguration.getSocketWriteTimeout());
        attributeBuilder.put(HttpConfigurationOption.CONNECTION_TIMEOUT, httpConfiguration.getConnectionTimeout());
        attributeBuilder.put(HttpConfigurationOption.CONNECTION_ACQUIRE_TIMEOUT, httpConfiguration.getConnectionAcquireTimeout());
        attributeBuilder.put(HttpConfigurationOption.CONNECTION_MAX_IDLE_TIMEOUT, httpConfiguration.getConnectionMaxIdleTimeout());
        attributeBuilder.put(HttpConfigurationOption.CONNECTION_TIME_TO_LIVE, httpConfiguration.getConnectionTimeToLive());
        attributeBuilder.put(HttpConfigurationOption.MAX_CONNECTIONS, httpConfiguration.getMaxConnections());
        attributeBuilder.put(HttpConfigurationOption.PROTOCOL, httpConfiguration.getProtocol());
        attributeBuilder.put(HttpConfigurationOption.MAX_PENDING_CONNECTION_ACQUIRES, httpConfiguration.getMaxConnectionAcquires());
        attributeBuilder.put(HttpConfigurationOption.REAP_IDLE_CONNECTIONS, httpConfiguration.getReapIdleConnections());
        attributeBuilder.put(HttpConfigurationOption.TCP_KEEPALIVE, httpConfiguration.getTcpKeepAlive());
        attributeBuilder.put(HttpConfigurationOption.TCP_KEEPALIVE_DURATION, httpConfiguration.getTcpKeepAliveDuration());
        attributeBuilder.put(HttpConfigurationOption.TLS_KEY_MANAGERS_PROVIDER, httpConfiguration.getTlsKeyManagersProvider());
        attributeBuilder.put(HttpConfigurationOption.TRUST_ALL_CERTIFICATES, httpConfiguration.getTrustAllCertificates());
        attributeBuilder.put(HttpConfigurationOption.TLS_TRUST_MANAGERS_PROVIDER, httpConfiguration.getTlsTrustManagersProvider());

        AttributeMap attributeMap = attributeBuilder.build();
        HttpClient httpClient = httpClientBuilder.buildWithDefaults(attributeMap);
        // Logs the concrete client class and the full option map, which helps confirm which
        // classpath implementation was picked.
        LOGGER.info("HttpClient is {} with options {}", httpClient.getClass().getCanonicalName(), attributeMap);
        return httpClient;
    }

    /**
     * Resolved lazily and stored in the field, so the first lookup's region sticks. A region
     * unknown to the provider raises an SdkException that names the zone.
     */
    private RegionMetadata getRegionMetadata() {
        if(regionMetadata == null) {
            RegionMetadataProvider metadataProvider = getRegionMetadataProvider();
            Optional<RegionMetadata> regionMetadataOptional = metadataProvider.regionMetadata(region);
            if (!regionMetadataOptional.isPresent()) {
                throw SdkException.builder()
                        .message("No deployment metadata found for the zone " + region)
                        .build();
            }
            regionMetadata = regionMetadataOptional.get();
        }
        return regionMetadata;
    }

    /**
     * Adds the merged interceptor list and sets the executor again. A fixed pool of two threads is
     * created only if executorService is null.
     */
    private Configuration finalizeConfiguration(Configuration.Builder configurationBuilder) {
        return configurationBuilder.option(SdkOption.EXECUTION_INTERCEPTORS, resolveExecutionInterceptors(configurationBuilder.build()))
                .option(SdkOption.EXECUTOR_SERVICE, executorService != null ? executorService : Executors.newFixedThreadPool(2)).build();
    }

    /**
     * A new Md5ChecksumInterceptor is put in the first list given to mergeLists, and the
     * interceptors already stored under EXECUTION_INTERCEPTORS are passed second.
     */
    private List<Interceptor> resolveExecutionInterceptors(Configuration config) {
        List<Interceptor> globalInterceptors = new ArrayList<>();
        globalInterceptors.add(new Md5ChecksumInterceptor());
        return CollectionUtils.mergeLists(globalInterceptors, config.option(SdkOption.EXECUTION_INTERCEPTORS));
    }

    /**
     * Each call creates a new ClasspathServiceProvider over the shared SdkServiceLoader. If no
     * implementation is found, an SdkException is raised instead of returning an empty result.
     */
    private RegionMetadataProvider getRegionMetadataProvider() {
        SdkServiceProvider<RegionMetadataProvider> serviceProvider =
                new ClasspathServiceProvider<>(SdkServiceLoader.INSTANCE, RegionMetadataProvider.class);
        Optional<RegionMetadataProvider> provider = serviceProvider.loadService();
        if (provider.isPresent()) {
            return provider.get();
        }
        throw SdkException.builder()
                .message("No implementation of " + RegionMetadataProvider.class.getCanonicalName() + " found in the classpath")
                .build();
    }

    /**
     * A new Json instance comes from the plugin the loader returns, and its class is logged. If no
     * plugin is on the classpath, build() fails with an SdkException.
     */
    private Json getJsonProcessor() {
        SdkServiceProvider<JsonPlugin> serviceProvider = new ClasspathServiceProvider<>(SdkServiceLoader.INSTANCE, JsonPlugin.class);
        Optional<JsonPlugin> jsonPlugin = serviceProvider.loadService();
        if (jsonPlugin.isPresent()) {
            Json json = jsonPlugin.get().newInstance();
            LOGGER.info("JSON support is provided by {}", json.getClass().getCanonicalName());
            return json;
        }

        throw SdkException.builder()
                .message("No implementation of " + JsonPlugin.class.getCanonicalName() + " found in the classpath")
                .build();
    }

    /**
     * Follows the same loader pattern as the other lookups. If no HttpClientProvider is found, the
     * error message uses the plain class name rather than the canonical name.
     */
    private HttpClientProvider loadHttpClientProvider() {
        SdkServiceProvider<HttpClientProvider> httpService = new ClasspathServiceProvider<>(
                SdkServiceLoader.INSTANCE, HttpClientProvider.class);
        Optional<HttpClientProvider> httpServiceOptional = httpService.loadService();
        if (httpServiceOptional.isPresent()) {
            return httpServiceOptional.get();
        }
        throw SdkException.builder().message("No implementation of " + HttpClientProvider.class.getName()
                + " found in the classpath").build();
    }
}
