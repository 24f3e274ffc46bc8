/*
 * Builds the table of regions, keyed by id, from a JSON resource on the classpath. readSdkMetadata
 * reads the raw bytes through readServiceMetadata and parses them with Jackson. It turns each
 * entry under the top-level regions object into a region through that region's builder, and
 * readAvailableServices supplies the region's service map. A missing regions or services node, or
 * a parse failure, ends in a StratusSdkException with code invalid_metadata; a failed read uses
 * read_failed.
 */
package com.zoho.stratus.sdk.core.regions;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.stratus.sdk.annotations.SdkInternalApi;
import com.zoho.stratus.sdk.core.exception.StratusSdkException;
import com.zoho.stratus.sdk.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SdkInternalApi
final class MetadataLoader {

    private static final String SERVICES_META_FILE = "resources/regions.json";

    static Map<String, ZohoRegion> readSdkMetadata() {
        final ObjectMapper mapper = new ObjectMapper();
        // Lets a service entry that lacks hostname or vhs still convert, with the missing creator
        // argument passed as null.
        mapper.configure(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES, false);

        try {
            byte[] b = readServiceMetadata();
            JsonNode rootNode = mapper.readTree(b);
            JsonNode regionsNode = rootNode.get("regions");
            if(regionsNode == null) {
                throw new StratusSdkException("invalid_metadata", "'regions' missing in " + SERVICES_META_FILE);
            }

            Map<String, ZohoRegion> regions = new HashMap<>();
            // Each field name under regions is a region id; for example
            // {"us":{"tld":"com","replica":true,"services":[...]}} yields one entry keyed us,
            // whose region has top-level domain com and reports a replica.
            Iterator<Map.Entry<String, JsonNode>> availableRegions = regionsNode.fields();
            while(availableRegions.hasNext()) {
                Map.Entry<String, JsonNode> ar = availableRegions.next();
                String regionId = ar.getKey();
                final ZohoRegion.Builder regionBuilder = ZohoRegion.newBuilder().withId(regionId)
                        .withTld(ar.getValue().get("tld").asText())
                        .supportsReadOnly(ar.getValue().get("replica").asBoolean(false))
                        .withServices(readAvailableServices(regionId, ar.getValue().get("services"), mapper));
                regions.put(regionId, regionBuilder.build());
            }
            return regions;
        }
        catch(IOException e) {
            throw new StratusSdkException("invalid_metadata", SERVICES_META_FILE +" parsing failed");
        }
    }

    private static Map<String, Service> readAvailableServices(String regionId, JsonNode servicesNode,
                                                              ObjectMapper mapper) {
        if(servicesNode == null) {
            throw new StratusSdkException("invalid_metadata", "'services' missing in '" + regionId + "'");
        }

        Map<String, Service> services = new HashMap<>();
        // Each element becomes one Service; when two share a name, the later one replaces the
        // earlier in the map.
        for (final JsonNode serviceNode : servicesNode) {
            Service service = mapper.convertValue(serviceNode, Service.class);
            services.put(service.getName(), service);
        }

        return services;
    }

    private static byte[] readServiceMetadata() {
        // Try-with-resources closes the stream whether or not reading succeeds.
        try(InputStream in = MetadataLoader.class.getClassLoader().getResourceAsStream(SERVICES_META_FILE)) {
            return IOUtils.readFully(in);
        }
        catch(IOException e) {
            throw new StratusSdkException("read_failed", "failed to read " + SERVICES_META_FILE, e);
        }
    }
}
