/*
 * Builds the PUT request that uploads one object to a bucket's virtual host, or, when a
 * PreSignParam is held, the request used for a presigned upload URL. The key goes in the path,
 * scope and upload options become headers or query parameters, and the Source supplies length,
 * encoding, checksums and the body. With a PreSignParam, only signing query parameters and a
 * cache-control header are added; content headers, encryption keys, extract options and the body
 * are left out. The URL is built last, after every query parameter is in place.
 */
package com.zoho.stratus.sdk.rest.http.transform;

import com.zoho.nebula.requests.HttpMethod;
import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.RequestBodyContent;
import com.zoho.nebula.requests.Url;
import com.zoho.stratus.sdk.core.RequestTransformer;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.core.http.EndpointType;
import com.zoho.stratus.sdk.io.Source;
import com.zoho.stratus.sdk.rest.model.CacheControl;
import com.zoho.stratus.sdk.rest.model.ContentEncoding;
import com.zoho.stratus.sdk.rest.model.PutObjectRequest;
import com.zoho.stratus.sdk.rest.model.presignedurl.PreSignParam;
import com.zoho.stratus.sdk.utils.Numbers;
import com.zoho.stratus.sdk.utils.Strings;

import java.io.IOException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

public class PutObjectRequestTransformer implements RequestTransformer<PutObjectRequest> {

    private final String vhsHostName;
    /**
     * Null after the one-argument constructor, which selects the direct-upload branch.
     */
    PreSignParam preSignParam;

    public PutObjectRequestTransformer(String vhsHostName) {
        this.vhsHostName = vhsHostName;
    }

    public PutObjectRequestTransformer(String vhsHostName, PreSignParam preSignParam) {
        this.vhsHostName = vhsHostName;
        this.preSignParam = preSignParam;
    }

    @Override
    public Request transform(PutObjectRequest putObjectRequest) {
        Request request = Request.builder().method(HttpMethod.PUT);

        Url.Builder urlBuilder = Url.builder().scheme("https").
                host(putObjectRequest.getBucketName() + "." + vhsHostName).addEncodedPathSegments(putObjectRequest.getKey());

        // organizationId takes precedence; zaid is used only when no organization id is present.
        if (putObjectRequest.organizationId().isPresent()) {
            urlBuilder.addEncodedQueryParameter("organizationId",
                    putObjectRequest.organizationId().get());
        } else if (putObjectRequest.getClientPortalZaid().isPresent()){
            urlBuilder.addEncodedQueryParameter("zaid",
                    putObjectRequest.getClientPortalZaid().get());
        }

        if (Objects.nonNull(putObjectRequest.getStorageClass())) {
            request.putHeader("storage-class", putObjectRequest.getStorageClass().name());
        }

        if (Objects.nonNull(putObjectRequest.getExpiresAfter())) {
            request.putHeader("expires-after", String.valueOf(putObjectRequest.getExpiresAfter()));
        }
        if (putObjectRequest.replaceExisting()) {
            request.putHeader("overwrite", "true");
        }

        if (putObjectRequest.overwriteMetadata()) {
            request.putHeader("overwrite-user-meta", "true");
        }
        if (putObjectRequest.hasUserMetadata()) {
            // Entries are joined as key=value pairs separated by semicolons, in the map's
            // iteration order, so entries a=1 and b=2 give a=1;b=2. Keys and values are not
            // escaped here.
            String userMeta
                    = putObjectRequest.getUserMetadata()
                                      .entrySet()
                                      .stream()
                                      .map(e -> e.getKey() + "=" + e.getValue())
                                      .collect(Collectors.joining(";"));
            request.putHeader("x-user-meta", userMeta);
        }
        if(preSignParam != null){
            urlBuilder.addQueryParameter("Sign",  "");
            if(preSignParam.getSigningTime()  != null){
                urlBuilder.addQueryParameter("stsDate",
                        String.valueOf(preSignParam.getSigningTime()));
            }
            if(preSignParam.getExpirySeconds() != null){
                urlBuilder.addQueryParameter("stsExpiresAfter",
                        String.valueOf(preSignParam.getExpirySeconds()));
            }
            // The presigned branch omits cache-control when it is NO_CACHE, while the direct
            // branch below sends it in every case.
            if (putObjectRequest.getCacheControl() != CacheControl.NO_CACHE) {
                request.putHeader("cache-control", putObjectRequest.getCacheControl().toString());
            }
        } else {
            request.putHeader("cache-control", putObjectRequest.getCacheControl().toString());
            if (Strings.hasLength(putObjectRequest.getContentType())) {
                request.putHeader("content-type", putObjectRequest.getContentType());
            }
            if (Strings.hasLength(putObjectRequest.getContentLanguage())) {
                request.putHeader("content-language", putObjectRequest.getContentLanguage());
            }
            Source source = putObjectRequest.getContentSource();
            // contentLength is checked for null, so an unknown length leaves the header out.
            if (Objects.nonNull(source.contentLength())) {
                request.putHeader("content-length", String.valueOf(source.contentLength()));
            }
            // A compressed source sends its encoding name in lower case; a null or identity
            // encoding means the bytes are sent as they are and the compress options apply
            // instead.
            if (source.contentEncoding() != null && ContentEncoding.IDENTITY != source.contentEncoding()) {
                request.putHeader("content-encoding", source.contentEncoding().name().toLowerCase(Locale.ENGLISH));
                // When the uncompressed size is known and positive, the same value goes into both
                // transcoding-length and decompressed-length.
                if (Numbers.isPositive(source.decompressedLength())) {
                    String dLength = String.valueOf(source.decompressedLength());
                    request.putHeader("transcoding-length", dLength);
                    request.putHeader("decompressed-length", dLength);
                }
            } else {
                // In this branch compress is sent whether true or false, and compress-type only
                // when one is set.
                request.putHeader("compress", String.valueOf(putObjectRequest.compressAtRest()));
                putObjectRequest.getCompressType()
                                .ifPresent(compressionType -> request.putHeader("compress-type", compressionType.getValue()));
            }
            if (Strings.hasLength(source.contentMd5())) {
                // The source holds the MD5 as hex, while the header takes Base64 of the raw bytes:
                // 32 hex digits become 16 bytes and a 24-character Base64 string. Invalid hex
                // makes parseHex throw IllegalArgumentException.
                request.putHeader("content-md5", Strings.toBase64(HexFormat.of().parseHex(source.contentMd5())));
            }
            if (Strings.hasLength(source.contentDigest())) {
                request.putHeader("content-digest", source.contentDigest());
            }
            request.putHeader("x-content-digest-mode", "new");

            if (putObjectRequest.extractAndUpload()) {
                urlBuilder.addEncodedQueryParameter("extractAndUpload", String.valueOf(putObjectRequest.extractAndUpload()));
            }
            if(putObjectRequest.getDestinationPath() != null){
                urlBuilder.addEncodedQueryParameter("destPath", putObjectRequest.getDestinationPath());
            }
            if (putObjectRequest.getSseCustomerEncryptionParams() != null) {
                request.putHeader("sse-customer-algorithm", putObjectRequest.getSseCustomerEncryptionParams().getSseCustomerAlgorithm().getType());
                request.putHeader("sse-customer-key", putObjectRequest.getSseCustomerEncryptionParams().getSseCustomerKey());
                request.putHeader("sse-customer-key-sha256", putObjectRequest.getSseCustomerEncryptionParams().getSseCustomerKeySha256());
            }
            // Reading the body can fail with IOException, which getSourceContent rethrows as an
            // unchecked SdkLocalException.
            request.requestBody(getSourceContent(source));
        }

        // Set last because the presign and extract parameters above are added to the builder after
        // the request was created.
        request.url(urlBuilder.build());
        return request;
    }

    @Override
    public EndpointType endpointType() {
        return EndpointType.vhs;
    }

    private RequestBodyContent getSourceContent(Source source) {
        try {
            return source.content().getRequestBody();
        } catch (IOException e) {
            throw SdkLocalException.create("[put_object] unable to read content from", e);
        }
    }
}
