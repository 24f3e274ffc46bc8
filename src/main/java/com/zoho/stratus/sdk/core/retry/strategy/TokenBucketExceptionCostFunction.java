/*
 * Maps an SdkException to an integer cost. builder() returns the nested Builder of
 * DefaultTokenBucketExceptionCostFunction, which takes separate costs for throttling and other
 * exceptions.
 */
package com.zoho.stratus.sdk.core.retry.strategy;

import com.zoho.stratus.sdk.core.exception.SdkException;

import java.util.function.Function;

@FunctionalInterface
public interface TokenBucketExceptionCostFunction extends Function<SdkException, Integer> {
    static Builder builder() {
        return new DefaultTokenBucketExceptionCostFunction.Builder();
    }

    interface Builder {
        Builder throttlingExceptionCost(int cost);

        Builder defaultExceptionCost(int cost);

        TokenBucketExceptionCostFunction build();
    }
}
