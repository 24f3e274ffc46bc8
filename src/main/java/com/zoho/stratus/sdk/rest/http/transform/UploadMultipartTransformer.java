/*
 * Builds the HTTP PUT request that uploads one part of a multipart upload. The bucket becomes a
 * subdomain of the configured host, and the object key becomes the path. The upload ID comes from
 * the initialize response and the part number from the request. Organization ID, content and
 * encryption headers are added only when set. The body is read from the part's content source
 * last, and a read failure is rethrown as an SdkLocalException.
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
import com.zoho.stratus.sdk.rest.model.multipart.MultipartUploadRequest;
import com.zoho.stratus.sdk.utils.Strings;

import java.io.IOException;
import java.util.HexFormat;
import java.util.Objects;

public class UploadMultipartTransformer implements RequestTransformer<MultipartUploadRequest> {

    /**
     * Host suffix; each request's host is the bucket name, a dot, then this value.
     */
    private final String vhsHostName;

    public UploadMultipartTransformer(String vhsHostName) {
        this.vhsHostName = vhsHostName;
    }

    @Override
    public Request transform(MultipartUploadRequest multipartUploadRequest) {

        var request = Request.builder().method(HttpMethod.PUT);

        // For bucket "logs" and part 3, the host is "logs." plus the suffix, and the query carries
        // the upload ID and partNumber=3.
        var urlBuilder = Url.builder()
                .scheme("https")
                .host(multipartUploadRequest.getMultipartInitializeResponse().getBucketName() + "." + vhsHostName)
                .addEncodedPathSegments(multipartUploadRequest.getMultipartInitializeResponse().getKey())
                .addEncodedQueryParameter("uploadId", multipartUploadRequest.getMultipartInitializeResponse().getUploadId())
                .addEncodedQueryParameter("partNumber", String.valueOf(multipartUploadRequest.getPartNumber()));
        

        // The organization ID is added as a query parameter only when the request holds one;
        // otherwise the URL has just uploadId and partNumber.
        if(multipartUploadRequest.organizationId().isPresent())
            urlBuilder.addEncodedQueryParameter("organizationId", multipartUploadRequest.organizationId().get());

        request.url(urlBuilder.build());

        if (Strings.hasLength(multipartUploadRequest.getContentType()) )
            request.putHeader("content-type",multipartUploadRequest.getContentType());
        if (Strings.hasLength(multipartUploadRequest.getContentLanguage()))
            request.putHeader("content-language",multipartUploadRequest.getContentLanguage());
        if (multipartUploadRequest.replaceExisting())
            request.putHeader("overwrite","true");
        // The three customer-encryption headers are all sent whenever the parameters object is
        // non-null.
        if (multipartUploadRequest.getSseCustomerEncryptionParams() != null ) {
            request.putHeader("sse-customer-algorithm", multipartUploadRequest.getSseCustomerEncryptionParams().getSseCustomerAlgorithm().getType());
            request.putHeader("sse-customer-key", multipartUploadRequest.getSseCustomerEncryptionParams().getSseCustomerKey());
            request.putHeader("sse-customer-key-sha256", multipartUploadRequest.getSseCustomerEncryptionParams().getSseCustomerKeySha256());
        }

        Source source = multipartUploadRequest.getContentSource();

        // Content-length is sent only when the source reports a length.
        if (Objects.nonNull(source.contentLength())) {
            request.putHeader("content-length",String.valueOf(source.contentLength()));
        }
        // The source gives the MD5 as hex, but the header needs Base64 of the raw bytes: 32 hex
        // characters parse to 16 bytes, which encode to 24 Base64 characters. HexFormat.parseHex
        // throws IllegalArgumentException on odd-length or non-hex input.
        if (Strings.hasLength(source.contentMd5())) {
            request.putHeader("content-md5", Strings.toBase64(HexFormat.of().parseHex(source.contentMd5())));
        }
        if (Strings.hasLength(source.contentDigest())) {
            request.putHeader("content-digest", source.contentDigest());
        }

        // This header is set on every part upload, with or without a content digest.
        request.putHeader("x-content-digest-mode", "new");

        // Reading the body happens after all headers are set, so a read failure aborts before a
        // request is returned.
        request.requestBody(getSourceContent(source));

        return request;
    }

    @Override
    public EndpointType endpointType() {
        return EndpointType.vhs;
    }
    /**
     * Gets the request body from the source and wraps any IOException in an SdkLocalException that
     * carries the cause.
     */
    private RequestBodyContent getSourceContent(Source source)
    {
        try {
            return source.content().getRequestBody();
        } catch (IOException e) {
            throw SdkLocalException.create("[put_object] unable to read content from",e);
        }
    }
}
