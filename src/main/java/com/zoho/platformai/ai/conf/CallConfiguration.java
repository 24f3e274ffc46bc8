package com.zoho.platformai.ai.conf;

import com.zoho.platformai.ai.stream.StreamResponseHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONArray;

/**
 * The settings of one call: the URL, its headers and query parameters, and, for a streamed call,
 * the handler the chunks go to and the parser that turns the raw lines into chunk events.
 */
@Getter
@Setter
public class CallConfiguration extends Configuration {
    private String url;
    private HashMap<String, String> requestHeaders = new HashMap<>();
    private Map<String, String> params = new HashMap<>();
    private Supplier<StreamResponseHandler> streamResponseHandlerSupplier;
    private Function<JSONArray, JSONArray> streamResponseParserFn;
}
