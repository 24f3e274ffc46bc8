package com.zoho.log360.casb.crps.proxy.backend.handlers;

import com.zoho.log360.casb.crps.hash.HashProvider;
import com.zoho.log360.casb.crps.hash.MD5HashProvider;
import com.zoho.log360.casb.crps.hash.SHA256HashProvider;

import io.netty.buffer.ByteBuf;

import java.util.List;

public class HashStreamingAggregator implements StreamingAggregator {
    /**
     * Digests run in list order, so complete() returns the MD5 value first and the SHA-256 value
     * second.
     */
    private static final List<HashProvider> HASH_PROVIDERS = List.of(
            MD5HashProvider.getInstance(),
            SHA256HashProvider.getInstance()
    );

    @Override
    public void init() {
        HASH_PROVIDERS.forEach(HashProvider::reset);
    }

    @Override
    public void aggregate(ByteBuf chunk) {
        byte[] bytes = new byte[chunk.readableBytes()];
        // Copying with an explicit index leaves readerIndex untouched, so the chunk stays fully
        // readable for later handlers.
        chunk.getBytes(chunk.readerIndex(), bytes);

        HASH_PROVIDERS.forEach(provider -> provider.update(bytes));
    }

    @Override
    public List<String> complete() {
        return HASH_PROVIDERS.stream().map(provider -> provider.complete()).toList();
    }

    @Override
    public void cleanup() {
        HASH_PROVIDERS.forEach(HashProvider::reset);
    }
}
