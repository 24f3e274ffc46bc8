/*
 * Defines the read-only views an interceptor is handed at each stage of an execution. The stage
 * interfaces form one inheritance chain, so each later view exposes everything the earlier ones do
 * plus what has been produced since: the SDK request, then the HTTP request and optional body,
 * then the HTTP response and optional response stream, then the unmarshalled response.
 * FailedExecution stands outside the chain and wraps the thrown exception with whichever of those
 * values exist, each optional.
 */
package com.zoho.stratus.sdk.core.http.interceptor;

import com.zoho.nebula.requests.Request;
import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.annotations.ThreadSafe;
import com.zoho.stratus.sdk.core.SdkRequest;
import com.zoho.stratus.sdk.core.SdkResponse;
import com.zoho.stratus.sdk.core.http.RequestBody;

import java.io.InputStream;
import java.util.Optional;

public final class Context {

    /**
     * Serves only as a namespace for the nested interfaces and is never instantiated.
     */
    private Context() {

    }

    @ThreadSafe
    public interface BeforeExecution {
        SdkRequest request();
    }

    @ThreadSafe
    public interface ModifyRequest extends BeforeExecution {
    }

    @ThreadSafe
    public interface BeforeMarshalling extends ModifyRequest {
    }

    @ThreadSafe
    public interface AfterMarshalling extends BeforeMarshalling {
        Request httpRequest();
        Optional<RequestBody> requestBody();
    }

    @ThreadSafe
    public interface ModifyHttpRequest extends AfterMarshalling {
    }

    @ThreadSafe
    public interface ModifyHttpResponse extends ModifyHttpRequest {
        Response httpResponse();
        Optional<InputStream> responseBody();
    }

    @ThreadSafe
    public interface BeforeUnmarshalling extends ModifyHttpResponse {
    }

    @ThreadSafe
    public interface AfterUnmarshalling extends BeforeUnmarshalling {
        SdkResponse response();
    }

    @ThreadSafe
    public interface ModifyResponse extends AfterUnmarshalling {
    }

    @ThreadSafe
    public interface AfterExecution extends ModifyResponse {
    }

    @ThreadSafe
    public interface FailedExecution {
        Throwable exception();
        SdkRequest request();
        Optional<Request> httpRequest();
        Optional<Response> httpResponse();
        Optional<SdkResponse> response();
    }

}
