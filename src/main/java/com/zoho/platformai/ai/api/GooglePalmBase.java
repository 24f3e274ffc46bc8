/*
 * Holds the configuration, token and stream-handler supplier that a Google PaLM provider subclass
 * works with. All three are set once in the constructor and cannot be replaced.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.stream.StreamResponseHandler;

import java.util.function.Supplier;

/**
 * Base of the Google PaLM provider: its settings, token and stream handler.
 */
public abstract class GooglePalmBase {

    protected final Configuration configuration;
    protected final Authorization accessToken;
    /**
     * This is a supplier, not a handler; the class stores it but never calls it.
     */
    protected final Supplier<StreamResponseHandler> streamResponseHandlerSupplier;

    protected GooglePalmBase(Configuration configuration, Authorization accessToken, Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        this.configuration = configuration;
        this.accessToken = accessToken;
        this.streamResponseHandlerSupplier = streamResponseHandlerSupplier;
    }
}
