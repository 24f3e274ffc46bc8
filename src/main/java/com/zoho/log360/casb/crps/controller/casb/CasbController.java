/*
 * Calls the controller's HTTP API for access data, control policies, threat-feed details, the
 * service public key, license status and log-upload notices. Each call builds a URL from a
 * ControllerApiProps endpoint and adds either the instance token or an ISC signature as a query
 * parameter. It then sends a POST through ProxyHttpRequest with the shared validator and unwraps
 * the payload from the ControllerResponse envelope. Control policies and license status are cached
 * in Hypermem under per-org keys; the other calls reach the controller every time.
 */
package com.zoho.log360.casb.crps.controller.casb;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zoho.log360.casb.crps.auth.ISCManager;
import com.zoho.log360.casb.crps.auth.L3CPublicKey;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemClient;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemService;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemUtil;
import com.zoho.log360.casb.crps.controller.responses.AccessData;
import com.zoho.log360.casb.crps.controller.responses.ControlPolicies;
import com.zoho.log360.casb.crps.controller.responses.TAFeedsInfo;
import com.zoho.log360.casb.crps.http.ApiResponse;
import com.zoho.log360.casb.crps.http.ProxyHttpRequest;
import com.zoho.log360.casb.crps.util.PolicyJsonMapper;

import io.netty.handler.codec.http.HttpMethod;

import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

import org.json.JSONArray;

public class CasbController {

    /**
     * The validator has no fields, so one instance serves every request; it passes body
     * STATUS_CODE 0 and throws ErrorResponseException for 7427 or any unmapped code.
     */
    private static final ControllerResponseValidator VALIDATOR = new ControllerResponseValidator();

    private static final HypermemClient HYPERMEM_CLIENT = HypermemClient.getInstance();
    /**
     * Cache lifetimes in seconds: policies 86400, an active license 3600, an expired license 900.
     */
    private static final long CP_CACHE_TTL = TimeUnit.SECONDS.convert(1, TimeUnit.DAYS);
    private static final long LICENSE_ACTIVE_TTL = TimeUnit.SECONDS.convert(1, TimeUnit.HOURS);
    private static final long LICENSE_EXPIRED_TTL = TimeUnit.SECONDS.convert(15, TimeUnit.MINUTES);

    /**
     * Fetches access data from the controller. Not cached.
     *
     * @param instanceToken the service instance token used to authenticate.
     * @param configId      the configuration identifier.
     * @param nameId        the actor (name identifier).
     * @return the app-details.
     */
    public AccessData accessData(final String instanceToken, final String configId, final String nameId) {
        final var url = ControllerApiProps.Endpoint.ACCESS_DATA.url();

        // requireNonNull turns a configured URL that HttpUrl cannot parse into a
        // NullPointerException before any request goes out; the token is appended as already
        // encoded, while configId and nameId are percent-encoded by OkHttp.
        final var uri = Objects.requireNonNull(HttpUrl.parse(url))
            .newBuilder()
            .addEncodedQueryParameter(ControllerApiProps.QueryParam.API_KEY.paramName(), instanceToken)
            .addQueryParameter(ControllerApiProps.QueryParam.CONFIG_ID.paramName(), configId)
            .addQueryParameter(ControllerApiProps.QueryParam.ACTOR.paramName(), nameId)
            .build()
            .uri();

        final var response = new ProxyHttpRequest<ControllerResponse<AccessData>>()
            .uri(uri)
            .method(HttpMethod.POST)
            .validator(VALIDATOR)
            .responseType(new TypeReference<ControllerResponse<AccessData>>() {
            })
            .send();

        // Only the inner payload is returned; STATUS_CODE and STATUS_MSG have already been checked
        // by the validator.
        return response.data().response();
    }

    /**
     * Fetches CP from the controller. Returns an empty array if the response
     * carries no policies.
     *
     * @param instanceToken the service instance token used to authenticate.
     * @return the control policies.
     */
    private JSONArray getControlPolicies(final String instanceToken) {
        final var url = ControllerApiProps.Endpoint.CONTROL_POLICIES.url();
        final var uri = Objects.requireNonNull(HttpUrl.parse(url))
            .newBuilder()
            .addEncodedQueryParameter(ControllerApiProps.QueryParam.API_KEY.paramName(), instanceToken)
            .build()
            .uri();

        final var response = new ProxyHttpRequest<ControllerResponse<ControlPolicies.stringResponse>>()
            .uri(uri)
            .method(HttpMethod.POST)
            .validator(VALIDATOR)
            .responseType(new TypeReference<ControllerResponse<ControlPolicies.stringResponse>>() {
            })
            .send();
        // A missing envelope, payload or policies field all fall through to an empty array, which
        // the caching overload treats as nothing to cache.
        final ControllerResponse<ControlPolicies.stringResponse> data = response.data();
        if (data != null && data.response() != null && data.response().policies() != null) {
            return new JSONArray(data.response().policies());
        }
        return new JSONArray();
    }

    /**
     * Cache-first lookup keyed by org id; the instance token is used only on a miss.
     */
    public ControlPolicies getControlPolicies(final String orgId, final String instanceToken) {
        String cacheKey = HypermemUtil.getCacheKey("CONTROL_POLICY", orgId);
        // A cached but empty array counts as a miss and leads to a fresh fetch.
        return HYPERMEM_CLIENT
        	.get(cacheKey, JSONArray.class)
            .filter(jsonData -> ! jsonData.isEmpty())
            .map(jsonData -> new ControlPolicies(PolicyJsonMapper.fromJsonArray(jsonData)))
            .orElseGet(() -> {
                final var policies = getControlPolicies(instanceToken);
                // Only a non-empty result is cached for one day, so an org with no policies
                // reaches the controller on every call.
                if (!policies.isEmpty()) {
                    HYPERMEM_CLIENT.set(cacheKey, policies.toString(), CP_CACHE_TTL);
                    return new ControlPolicies(PolicyJsonMapper.fromJsonArray(policies));
                }
                // With no policies, callers receive a ControlPolicies built from null rather than
                // an empty list.
                return new ControlPolicies(null);
            });
    }

    /**
     * Authenticated by an ISC signature computed at call time instead of an instance token; not
     * cached.
     */
    public TAFeedsInfo getThreatFeedDetails() {

        final var url = ControllerApiProps.Endpoint.GET_TF_DETAILS.url();
        final var uri = Objects.requireNonNull(HttpUrl.parse(url))
            .newBuilder()
            .addEncodedQueryParameter(ControllerApiProps.QueryParam.ISC_SIGNATURE.paramName(),
                ISCManager.getSignature())
            .build()
            .uri();

        final var response = new ProxyHttpRequest<ControllerResponse<TAFeedsInfo>>()
            .uri(uri)
            .method(HttpMethod.POST)
            .validator(VALIDATOR)
            .responseType(new TypeReference<ControllerResponse<TAFeedsInfo>>() {
            })
            .send();

        return response.data().response();
    }

    /**
     * Uses the same ISC-signature flow as getThreatFeedDetails; not cached.
     */
    public L3CPublicKey getServicePublicKey() {

        final var url = ControllerApiProps.Endpoint.GET_SERVICE_PUBLICKEY.url();
        final var uri = Objects.requireNonNull(HttpUrl.parse(url))
            .newBuilder()
            .addEncodedQueryParameter(ControllerApiProps.QueryParam.ISC_SIGNATURE.paramName(),
                ISCManager.getSignature())
            .build()
            .uri();

        final var response = new ProxyHttpRequest<ControllerResponse<L3CPublicKey>>()
            .uri(uri)
            .method(HttpMethod.POST)
            .validator(VALIDATOR)
            .responseType(new TypeReference<ControllerResponse<L3CPublicKey>>() {
            })
            .send();

        return response.data().response();
    }

    /**
     * Checks if the license for the given service instance has expired.
     * <p>
     * This method first attempts to fetch the license status from Hypermem cache.
     * If not present, it calls the license check API and caches the response.
     * Expired licenses are checked more frequently.
     *
     * @param orgId         organization Id of the service instance
     * @param instanceToken the service instance token used to authenticate
     * @return {@code true} if the license has expired, otherwise {@code false}
     */
    public boolean isLicenseExpired(final String orgId, final String instanceToken) {
        final String cacheKey = HypermemUtil.getCacheKey("LICENSE", orgId);
        // The controller's reply map is keyed per org, so orgId "42" is read from the entry
        // "L3C:CRPS:LICENSE:42", which differs from the Hypermem cache key.
        final String ccResponseKey = "L3C:CRPS:LICENSE:" + orgId;

        // Check Hypermem cache first if service is available
        if (HypermemService.isAvailable()) {
	        // When Hypermem is unavailable, this read is skipped and every call goes to the
	        // license API.
	        Optional<String> cached = HYPERMEM_CLIENT.get(cacheKey, String.class);
	        if (cached.isPresent()) {
	            // Only "TRUE", in any case, counts as active; any other cached string reports the
	            // license as expired.
	            return !"TRUE".equalsIgnoreCase(cached.get());
	        }
        }

        // Cache miss or service unavailable, call the API
        final String url = ControllerApiProps.Endpoint.LICENSE_CHECK.url();
        final URI uri = Objects.requireNonNull(HttpUrl.parse(url))
            .newBuilder()
            .addEncodedQueryParameter(ControllerApiProps.QueryParam.API_KEY.paramName(), instanceToken)
            .build()
            .uri();

        final var response = new ProxyHttpRequest<ControllerResponse<Map<String, String>>>()
            .uri(uri)
            .method(HttpMethod.POST)
            .validator(VALIDATOR)
            .responseType(new TypeReference<>() {})
            .send();

        final String licenseValue = response
            .data()
            .response()
            .get(ccResponseKey);
        
        // A reply without this org's entry is reported as not expired and is not cached, so the
        // next call queries the controller again.
        if (licenseValue == null) {
            return false;
        }

        boolean isActive = "TRUE".equalsIgnoreCase(licenseValue);

        // Cache the response for later use if service is available
        if (HypermemService.isAvailable()) {
        	// For example, an expired license is cached for 900 seconds, so a renewal shows up
        	// within 15 minutes, while an active one is rechecked after 3600 seconds.
        	long ttl = isActive ? LICENSE_ACTIVE_TTL : LICENSE_EXPIRED_TTL;
        	HYPERMEM_CLIENT.set(cacheKey, licenseValue, ttl);
        }

        return !isActive;
    }

    /**
     * Posts to the L3C host with no auth parameter and no validator, and the response is
     * discarded.
     */
    public void logUploadNotification(final String bucketName, final String logFileName) {
        final String url = ControllerApiProps.Endpoint.LOG_UPLOAD_NOTIFICATION.url();
        final URI uri = Objects.requireNonNull(HttpUrl.parse(url)).newBuilder().build().uri();
        // bucketName and logFileName fill the template's two %s slots in that order, as
        // bucket_name and object.key.
        new ProxyHttpRequest<>()
            .uri(uri)
            .body(ControllerApiProps.Body.LOG_UPLOAD_NOTIFICATION.value().formatted(bucketName, logFileName))
            .responseType(new TypeReference<>() {
            })
            .send();
    }
}
