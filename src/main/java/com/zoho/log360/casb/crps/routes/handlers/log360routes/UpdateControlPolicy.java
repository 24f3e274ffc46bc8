/*
 * Stores per-organization control policies from a JSON request body in the hypermem cache. The
 * HTTP-facing updateRequest parses the body into a Log360Request whose payload is a list of
 * PoliciesByOrg and hands it to the overloaded updateRequest. It then answers 200, or 400 carrying
 * the exception message on any failure. Each entry is written under a CONTROL_POLICY key built
 * from its org id, with a one-day TTL, and callers share one lazily created instance.
 */
package com.zoho.log360.casb.crps.routes.handlers.log360routes;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemClient;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemUtil;
import com.zoho.log360.casb.crps.entities.Log360UpdateActions;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.util.JacksonUtil;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateControlPolicy implements Log360UpdateActions<List<UpdateControlPolicy.PoliciesByOrg>> {
    private static final Logger log = LoggerFactory.getLogger(UpdateControlPolicy.class);
    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");
    /**
     * One day converted to seconds, 86400, which is passed as the TTL on every cache write.
     */
    private static final long CACHE_TTL = TimeUnit.SECONDS.convert(1, TimeUnit.DAYS);
    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile UpdateControlPolicy instance;

    private UpdateControlPolicy() {}

    /**
     * orgId is read from the JSON field "zaaid", and policies stays a raw Jackson array until it
     * is written to the cache.
     */
    public record PoliciesByOrg(@JsonProperty("zaaid") String orgId, ArrayNode policies) {}

    public static UpdateControlPolicy getInstance() {
        if (instance == null) {
            synchronized (UpdateControlPolicy.class) {
                if (instance == null) {
                    instance = new UpdateControlPolicy();
                }
            }
        }
        return instance;
    }

    public void updateRequest(FullProxyRequest proxyRequest, FullProxyResponse proxyResponse) {
        try {
            String content = proxyRequest.content();
            var request = JacksonUtil.getMapper().readValue(
                    content,
                    new TypeReference<Log360Request<List<PoliciesByOrg>>>() {}
            );
            // Parse errors and cache failures thrown by the overload both end in the catch below
            // and produce a 400.
            updateRequest(request);
            ResponseHandler.handleSuccess(proxyResponse, "Control Policy updated successfully");
        } catch (Exception e) {
            SERVER.error("Error processing update: {}", e.getMessage(), e);
            ResponseHandler.handleError(proxyResponse, HttpResponseStatus.BAD_REQUEST, e.getMessage());
        }
    }

    @Override
    public void updateRequest(Log360Request<List<PoliciesByOrg>> request) {
        Optional<List<PoliciesByOrg>> optionalPoliciesList = Optional.ofNullable(request.payload());
        optionalPoliciesList.ifPresentOrElse(
                policiesList -> policiesList.forEach(entry -> {
                    String cacheKey = HypermemUtil.getCacheKey("CONTROL_POLICY", entry.orgId());
                    // An entry missing either field is skipped with a warning, and the remaining
                    // entries are still processed.
                    if (entry.orgId() == null || entry.policies() == null) {
                        SERVER.warn("Skipping an entry due to missing orgId or policies field.");
                        return;
                    }
                    try {
                        // Converts the Jackson array to an org.json JSONArray through its JSON
                        // text, then serializes it again for storage.
                        JSONArray policiesJsonArray = new JSONArray((entry.policies()).toString());
                        // A false result from set counts as a failed write.
                        if (!HypermemClient.getInstance().set(cacheKey, policiesJsonArray.toString(), CACHE_TTL)) {
                            throw new IllegalStateException("Cache write failed");
                        }
                    }catch (Exception e) {
                        SERVER.error("Error converting policies for org {}: {}", entry.orgId(), e.getMessage(), e);
                        // Rethrowing stops the forEach, so entries before the failure stay cached,
                        // later entries are not written, and the caller answers 400.
                        throw new IllegalStateException("Failed to update control policy for org " + entry.orgId(), e);
                    }
                }),
                () -> SERVER.warn("policiesByOrg array is null or missing in the request.")
        );
    }
}
