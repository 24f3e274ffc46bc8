/*
 * Holds typed settings in an attribute map that is filled through a builder and read back by
 * option key. A builder starts either empty from builder() or from this instance's map through
 * toBuilder(), and build() wraps the builder's resulting map in a new Configuration. merge
 * combines this map with another one and returns a new instance instead of changing this one, and
 * close is handed straight to the map.
 */
package com.zoho.stratus.sdk.core.configuration;

import com.zoho.nebula.requests.utils.AttributeMap;
import com.zoho.nebula.requests.utils.builder.CopyableBuilder;
import com.zoho.nebula.requests.utils.builder.ToCopyableBuilder;
import com.zoho.stratus.sdk.utils.UncheckedAutoCloseable;

/**
 * A typesafe key-value store for configuration information. For each property that can be put/retrieved, a key is
 * defined (e.g. see {@link SdkOption}).
 */
public final class Configuration implements ToCopyableBuilder<Configuration.Builder, Configuration>,
        UncheckedAutoCloseable {

    private final AttributeMap attributes;

    private Configuration(AttributeMap attributes) {
        this.attributes = attributes;
    }

    public static Builder builder() {
        return new Builder(AttributeMap.builder());
    }


    /**
     * The key's type parameter fixes the return type, so callers get a typed value without a cast.
     */
    public <T> T option(Option<T> option) {
        return attributes.get(option);
    }


    public Configuration merge(Configuration mergeWith) {
        return new Configuration(attributes.merge(mergeWith.attributes));
    }

    @Override
    public Builder toBuilder() {
        return new Builder(attributes.toBuilder());
    }

    @Override
    public void close() {
        // Closing does nothing itself; whatever the attribute map does on close is all that
        // happens.
        attributes.close();
    }

    public static final class Builder implements CopyableBuilder<Builder, Configuration> {
        private final AttributeMap.Builder attributes;

        private Builder(AttributeMap.Builder attributes) {
            this.attributes = attributes;
        }

        /**
         * The value's type is checked at compile time against the key's type parameter before it
         * is put into the map.
         */
        public <T> Builder option(Option<T> option, T value) {
            attributes.put(option, value);
            return this;
        }

        @Override
        public Configuration build() {
            // Each call wraps whatever the builder's map builds in a separate Configuration.
            return new Configuration(attributes.build());
        }
    }
}
