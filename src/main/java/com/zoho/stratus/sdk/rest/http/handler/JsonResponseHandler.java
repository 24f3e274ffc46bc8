/*
 * Turns an HTTP response body into a JSON-mapped object: handle reads the whole content stream,
 * decodes it as UTF-8 and passes the text with the target class to the Json mapper. No connection
 * is kept open after handling, because the body has already been read in full.
 */
package com.zoho.stratus.sdk.rest.http.handler;

import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.core.JsonPojo;
import com.zoho.stratus.sdk.core.http.HttpResponseHandler;
import com.zoho.stratus.sdk.core.json.Json;
import com.zoho.stratus.sdk.utils.Attributes;
import com.zoho.stratus.sdk.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class JsonResponseHandler<P extends JsonPojo> implements HttpResponseHandler<P> {
    private final Json json;
    private final Class<P> pojo;

    public JsonResponseHandler(Json json, Class<P> pojo) {
        this.json = json;
        this.pojo = pojo;
    }

    @Override
    public P handle(Response response, Attributes executionAttributes) throws IOException {
        // An absent body yields null rather than an empty object, so callers must check the
        // result.
        if (response.content().isPresent()) {
            String responseBody = new String(IOUtils.toByteArray((InputStream) response.content().get()), StandardCharsets.UTF_8);
            return json.readString(responseBody, pojo);
        }
        return null;
    }

    @Override
    public boolean needsConnectionLeftOpen() {
        return false;
    }
}
