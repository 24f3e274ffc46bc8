/*
 * Maps a failure to a cost. The builder takes two non-negative costs, and construction rejects a
 * missing default cost while the throttling cost may stay unset. apply charges the throttling cost
 * only for a StratusServiceException that reports itself as throttling, and only if that cost was
 * set. Every other case gets the default.
 */
package com.zoho.stratus.sdk.core.retry.strategy;

import com.zoho.stratus.sdk.core.exception.SdkException;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.utils.Validate;

/**
 * Charges a throttling failure (HTTP 429) its own cost and every other failure the default cost.
 */
final class DefaultTokenBucketExceptionCostFunction implements TokenBucketExceptionCostFunction {

    /**
     * Null when the builder never set a throttling cost; every failure then takes the default.
     */
    private final Integer throttlingExceptionCost;
    private final int defaultExceptionCost;

    private DefaultTokenBucketExceptionCostFunction(Builder builder) {
        this.throttlingExceptionCost = builder.throttlingExceptionCost;
        this.defaultExceptionCost = Validate.paramNotNull(builder.defaultExceptionCost, "defaultExceptionCost");
    }

    @Override
    public Integer apply(SdkException e) {
        // Example: with a throttling cost of 5 and a default of 1, a throttling
        // StratusServiceException costs 5 and any other failure costs 1. With only the default of
        // 1 set, both cost 1.
        if (throttlingExceptionCost != null && e instanceof StratusServiceException
                && ((StratusServiceException) e).isThrottlingException()) {
            return throttlingExceptionCost;
        }
        return defaultExceptionCost;
    }

    static final class Builder implements TokenBucketExceptionCostFunction.Builder {

        private Integer throttlingExceptionCost;
        private Integer defaultExceptionCost;

        @Override
        public TokenBucketExceptionCostFunction.Builder throttlingExceptionCost(int cost) {
            this.throttlingExceptionCost = Validate.isNotNegative(cost, "throttlingExceptionCost");
            return this;
        }

        @Override
        public TokenBucketExceptionCostFunction.Builder defaultExceptionCost(int cost) {
            this.defaultExceptionCost = Validate.isNotNegative(cost, "defaultExceptionCost");
            return this;
        }

        @Override
        public TokenBucketExceptionCostFunction build() {
            return new DefaultTokenBucketExceptionCostFunction(this);
        }
    }
}
