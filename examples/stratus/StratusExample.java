/*
 * Makes a full round trip against object storage. One storage client is built, plus one
 * per-request override that carries the OAuth2 credential, and each request below attaches that
 * override along with the organization id and bucket from the properties file. The order is puts
 * of two keys, a get with user metadata, a head, a prefix listing, deletes each followed by a
 * head, and last a get from a bucket name that is not expected to exist.
 */
import com.zoho.stratus.sdk.Region;
import com.zoho.stratus.sdk.StratusStorage;
import com.zoho.stratus.sdk.StratusStorageBuilder;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.core.http.SdkRequestOverrideConfiguration;
import com.zoho.stratus.sdk.rest.SdkAttribute;
import com.zoho.stratus.sdk.rest.model.DeleteObjectRequest;
import com.zoho.stratus.sdk.rest.model.GetObjectRequest;
import com.zoho.stratus.sdk.rest.model.HeadObjectRequest;
import com.zoho.stratus.sdk.rest.model.ListObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ObjectSummary;
import com.zoho.stratus.sdk.rest.model.PutObjectRequest;
import com.zoho.stratus.sdk.rest.model.StratusObject;
import com.zoho.stratus.sdk.rest.oauth2.Credential;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/**
 * The object-storage SDK in short, built as the program builds it (region and OAuth2 credential
 * from resources/properties/stratus.properties): puts, gets, heads, lists and deletes two objects.
 */
public class StratusExample {

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(Path.of("resources/properties/stratus.properties"))) {
            props.load(in);
        }
        // Every setting shares this prefix; a missing key gives null from getProperty, and
        // Region.valueOf(null) would throw.
        String p = "com.zoho.log360.stratus.common.";
        String bucket = props.getProperty(p + "log.bucket");
        String orgId = props.getProperty(p + "orgId");
        // The client is built without a credential; it rides on each request through the override
        // below, so a request built without overrideConfiguration(auth) carries none from here.
        StratusStorage storage = StratusStorageBuilder.builder()
                .forRegion(Region.valueOf(props.getProperty(p + "region")))
                .useOAuth2()
                .build();
        Credential credential = Credential.builder().clientId(props.getProperty(p + "apikey.client.id"))
                .clientSecret(props.getProperty(p + "apikey.secret")).refreshToken(props.getProperty(p + "refreshtoken")).build();
        RequestOverrideConfiguration auth = SdkRequestOverrideConfiguration.builder()
                .putAttribute(SdkAttribute.CREDENTIAL, credential).build();

        for (String key : new String[] {"example/a.txt", "example/b.txt"}) {
            // replaceExisting lets a second run overwrite the same keys; the body is the UTF-8
            // bytes of content of plus the key, with one metadata entry, source=example.
            PutObjectRequest put = PutObjectRequest.builder().overrideConfiguration(auth).organizationId(orgId)
                    .bucketName(bucket).key(key).contentType("text/plain").metadata(Map.of("source", "example"))
                    .contentBytes(("content of " + key).getBytes(StandardCharsets.UTF_8), true).replaceExisting().build();
            System.out.println("put " + key + ": etag " + storage.putObject(put).eTag());
        }

        // retrieveUserMetadata(true) asks for the metadata written by the put, which
        // getUserMetadata prints.
        StratusObject object = storage.getObject(GetObjectRequest.builder().overrideConfiguration(auth).organizationId(orgId)
                .bucketName(bucket).key("example/a.txt").retrieveUserMetadata(true).build());
        try (InputStream content = object.getContentStream()) {
            System.out.println("get example/a.txt: \"" + new String(content.readAllBytes(), StandardCharsets.UTF_8)
                    + "\" " + object.getContentType() + ", metadata " + object.getUserMetadata());
        }

        // headObject returns an Optional: present prints size and etag, empty prints missing.
        System.out.println("head example/b.txt: " + storage.headObject(HeadObjectRequest.builder().overrideConfiguration(auth)
                .organizationId(orgId).bucketName(bucket).key("example/b.txt").build())
                .map(o -> o.getSize() + " bytes, etag " + o.getEtag()).orElse("missing"));

        // The prefix limits the listing to keys under example/, the two written above and any
        // other object already there.
        for (ObjectSummary summary : storage.listObjects(ListObjectsRequest.builder().overrideConfiguration(auth)
                .organizationId(orgId).bucketName(bucket).prefix("example/").build()).getContents()) {
            System.out.println("list: " + summary.getKey() + " " + summary.getSize() + " bytes, modified " + summary.getLastModified());
        }

        for (String key : new String[] {"example/a.txt", "example/b.txt"}) {
            storage.deleteObject(DeleteObjectRequest.builder().overrideConfiguration(auth).organizationId(orgId)
                    .bucketName(bucket).key(key).build());
            // A head right after each delete is expected to print missing; present means the
            // object is still found.
            System.out.println("delete " + key + ": head now " + (storage.headObject(HeadObjectRequest.builder()
                    .overrideConfiguration(auth).organizationId(orgId).bucketName(bucket).key(key).build()).isPresent() ? "present" : "missing"));
        }

        // Only StratusServiceException is caught, to print the status code and message for a
        // missing bucket; any other exception ends main.
        try {
            storage.getObject(GetObjectRequest.builder().overrideConfiguration(auth).organizationId(orgId)
                    .bucketName("no-such-bucket").key("x").build());
        } catch (StratusServiceException e) {
            System.out.println("get from a missing bucket: " + e.statusCode() + " " + e.getMessage());
        }
    }
}
