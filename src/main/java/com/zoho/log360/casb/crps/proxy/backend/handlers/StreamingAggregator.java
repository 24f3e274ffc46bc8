/*
 * Contract for per-chunk processing of a streamed response body, with results collected when the
 * body ends.
 */
package com.zoho.log360.casb.crps.proxy.backend.handlers;

import io.netty.buffer.ByteBuf;

import java.util.List;

public interface StreamingAggregator {
    void init();

    void aggregate(ByteBuf chunk);

    List<String> complete();

    void cleanup();
}
