/*
 * Round-trips an object through the builder classes against a local storage server that start()
 * launches from settings and stop() closes. Put writes bytes, a content type and one metadata
 * entry into the log bucket named by StratusProps; head and get then read back the size, the bytes
 * and the metadata. The second test expects a missing key to give an empty head result, while a
 * missing bucket raises StratusServiceException with 404 through StratusProvider's storage client.
 */
package com.zoho.log360.casb.crps.stratus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.rest.model.GetObjectRequest;
import com.zoho.stratus.sdk.rest.model.StratusObject;
import com.zoho.stratus.server.StorageServerStandIn;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Against the storage stand-in started on the port, client and buckets of stratus.properties. */
class StratusObjectBuildersTest {

    private static StorageServerStandIn server;
    /**
     * Read once when the class loads, so the properties must be readable before any test runs.
     */
    private static final String BUCKET = StratusProps.props().logBucket();

    @BeforeAll
    static void start() throws Exception {
        server = StorageServerStandIn.fromSettings();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void putHeadAndGetGiveBackTheBytesAndMetadata() throws Exception {
        byte[] content = "2024-01-01 login ann".getBytes(StandardCharsets.UTF_8);
        StratusPutObjectBuilder put = new StratusPutObjectBuilder();
        put.bucketName(BUCKET);
        put.key("logs/test/a.log");
        put.contentType("text/plain");
        put.metaData("NO_OF_LOGS", "1");
        put.content(content);
        put.replaceExisting();
        Response response = put.execute();
        assertTrue(response.isSuccessful());

        StratusHeadObjectBuilder head = new StratusHeadObjectBuilder();
        head.bucketName(BUCKET);
        head.key("logs/test/a.log");
        Optional<StratusObject> headed = head.execute();
        // The reported size must equal the byte length of the text, 20 bytes here.
        assertEquals(content.length, headed.orElseThrow().getSize());

        StratusGetObjectBuilder get = new StratusGetObjectBuilder();
        get.bucketName(BUCKET);
        get.key("logs/test/a.log");
        // Metadata is requested explicitly because the test reads it back below.
        get.includeMeta(true);
        StratusObject object = get.execute();
        // try-with-resources closes the content stream after all bytes are read.
        try (InputStream in = object.getContentStream()) {
            assertArrayEquals(content, in.readAllBytes());
        }
        // The single metaData entry comes back as one key=value string.
        assertEquals("NO_OF_LOGS=1", object.getUserMetadata());
    }

    @Test
    void aMissingKeyHeadsEmptyAndAMissingBucketFails() {
        StratusHeadObjectBuilder head = new StratusHeadObjectBuilder();
        head.bucketName(BUCKET);
        head.key("logs/none.log");
        // A missing key is expected to give an empty Optional rather than an exception.
        assertFalse(head.execute().isPresent());

        // Calls the storage client directly with the provider's override configuration and org id,
        // skipping the builders, to get the service error for an unknown bucket.
        StratusServiceException e = assertThrows(StratusServiceException.class, () -> StratusProvider.getStorage().getObject(
                GetObjectRequest.builder().overrideConfiguration(StratusProvider.getOverrideConfiguration())
                        .organizationId(StratusProvider.getOrgId()).bucketName("no-such-bucket").key("a.log").build()));
        assertEquals(404, e.statusCode());
    }
}
