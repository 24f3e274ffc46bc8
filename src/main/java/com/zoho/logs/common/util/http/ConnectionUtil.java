/*
 * Sends HTTP requests either through the fluent API or through one shared client configured from
 * the system, and offers helpers to test a response's status and read its body as text. On the
 * client path the response body is buffered before the connection is released.
 */
package com.zoho.logs.common.util.http;

import com.zoho.logs.shaded.org.apache.http.HttpEntity;
import com.zoho.logs.shaded.org.apache.http.HttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.fluent.Request;
import com.zoho.logs.shaded.org.apache.http.client.methods.CloseableHttpResponse;
import com.zoho.logs.shaded.org.apache.http.client.methods.HttpUriRequest;
import com.zoho.logs.shaded.org.apache.http.client.protocol.HttpClientContext;
import com.zoho.logs.shaded.org.apache.http.entity.BufferedHttpEntity;
import com.zoho.logs.shaded.org.apache.http.impl.client.CloseableHttpClient;
import com.zoho.logs.shaded.org.apache.http.impl.client.HttpClients;
import com.zoho.logs.shaded.org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Runs HTTP requests and hands back responses whose body is already read, so it can be read
 * more than once.
 */
public class ConnectionUtil {

    /**
     * createSystem reads the standard JVM system properties, such as the proxy and TLS settings,
     * and this one client serves every call of the two-argument execute.
     */
    private static final CloseableHttpClient CLIENT = HttpClients.createSystem();

    private ConnectionUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static HttpResponse execute(Request request) throws IOException {
        return request.execute().returnResponse();
    }

    /**
     * The context carries the request's settings, such as its proxy.
     */
    public static HttpResponse execute(HttpUriRequest request, HttpClientContext context) throws IOException {
        // The body is wrapped in BufferedHttpEntity before try-with-resources closes the response,
        // which is what keeps it readable by the caller afterwards.
        try (CloseableHttpResponse response = CLIENT.execute(request, context)) {
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        }
    }

    public static boolean isSuccess(HttpResponse response) {
        int status = response.getStatusLine().getStatusCode();
        // Any 2xx status counts as success, so 204 gives true while 304 or 404 give false.
        return status >= 200 && status < 300;
    }

    public static String getResponseAsString(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        return entity == null ? "" : EntityUtils.toString(entity);
    }
}
