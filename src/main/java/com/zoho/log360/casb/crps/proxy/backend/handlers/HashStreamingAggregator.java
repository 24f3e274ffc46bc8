package com.zoho.log360.casb.crps.proxy.backend.handlers;

import com.zoho.log360.casb.crps.hash.HashProvider;
import com.zoho.log360.casb.crps.hash.MD5HashProvider;
import com.zoho.log360.casb.crps.hash.SHA256HashProvider;

import io.netty.buffer.ByteBuf;

import java.util.List;

public class HashStreamingAggregator implements StreamingAggregator {
    /**
     * Digests run in list order, so complete() returns the MD5 value first and the SHA-256 value
     * second. Each aggregator has its own, so streams on one event loop never share a digest.
     */
    private final List<HashProvider> hashProviders = List.of(
            new MD5HashProvider(),
            new SHA256HashProvider()
    );

    @Override
    public void init() {
        hashProviders.forEach(HashProvider::reset);
    }

    @Override
    public void aggregate(ByteBuf chunk) {
        byte[] bytes = new byte[chunk.readableBytes()];
        // Copying with an explicit index leaves readerIndex untouched, so the chunk stays fully
        // readable for later handlers.
        chunk.getBytes(chunk.readerIndex(), bytes);

        hashProviders.forEach(provider -> provider.update(bytes));
    }

    @Override
    public List<String> complete() {
        return hashProviders.stream().map(provider -> provider.complete()).toList();
    }

    @Override
    public void cleanup() {
        hashProviders.forEach(HashProvider::reset);
    }
}
