package com.zoho.stratus.sdk.rest.http.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.stratus.sdk.rest.model.HeadObjectRequest;
import com.zoho.stratus.sdk.rest.model.PutObjectRequest;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ObjectRequestTransformersTest {

    private static final String VHS = "stratus.example.com";

    @Test
    void putObjectBecomesAVirtualHostPutWithItsHeaders() throws Exception {
        byte[] content = "abc".getBytes(StandardCharsets.UTF_8);
        Request request = new PutObjectRequestTransformer(VHS).transform(PutObjectRequest.builder()
                .organizationId("org1").bucketName("logs").key("2024/a.zip").contentType("application/zip")
                .metadata(Map.of("NO_OF_LOGS", "3")).contentBytes(content, true).replaceExisting().build());

        assertEquals(HttpMethod.PUT, request.method());
        // The organization id travels as a query parameter, not as a header.
        assertEquals("https://logs.stratus.example.com/2024/a.zip?organizationId=org1", request.url().toString());
        assertEquals("application/zip", request.firstMatchingHeader("Content-Type").orElseThrow());
        // The metadata map is expected flattened into a single x-user-meta header as key=value.
        assertEquals("NO_OF_LOGS=3", request.firstMatchingHeader("x-user-meta").orElseThrow());
        // replaceExisting() on the builder is expected to surface as overwrite=true.
        assertEquals("true", request.firstMatchingHeader("overwrite").orElseThrow());
        // The length is the byte count of the body: "abc" in UTF-8 is 3 bytes.
        assertEquals("3", request.firstMatchingHeader("content-length").orElseThrow());
        // Comes from the true passed as the second argument of contentBytes.
        assertEquals("true", request.firstMatchingHeader("compress").orElseThrow());
        assertTrue(request.requestBody().isPresent());
    }

    @Test
    void headObjectBecomesAHeadWithoutBody() {
        Request request = new HeadObjectRequestTransformer(VHS).transform(HeadObjectRequest.builder()
                .bucketName("logs").key("2024/a.zip").build());

        assertEquals(HttpMethod.HEAD, request.method());
        // No organization id was set, so the URL has no query string.
        assertEquals("https://logs.stratus.example.com/2024/a.zip", request.url().toString());
        // Nothing on the builder asked for metadata, so the header is left off entirely instead of
        // being sent as false.
        assertFalse(request.firstMatchingHeader("retrieve-meta").isPresent());
        assertFalse(request.requestBody().isPresent());
    }
}
