package com.zoho.stratus.sdk.core;

import java.util.Optional;

/**
 * Base for all SDK requests, which are immutable and changed only by copying through toBuilder,
 * editing the builder, then building again.
 */
public abstract class SdkRequest {

    /**
     * @return An optional override configuration to use for this request, where applicable.
     */
    public abstract Optional<? extends RequestOverrideConfiguration> overrideConfiguration();

    /**
     * Converts this object to a builder for mutation.
     *
     * @return A Builder that represents the attributes of this class.
     */
    public abstract Builder toBuilder();

    /**
     * Builder to create the immutable request object.
     */
    public interface Builder {
        /**
         * May return null when the request has no override configuration.
         */
        RequestOverrideConfiguration overrideConfiguration();

        /**
         * Build an immutable request object.
         *
         * @return the built request
         */
        SdkRequest build();

    }

}
