package com.zoho.stratus.sdk.core;

import com.zoho.stratus.sdk.core.signer.Signer;
import com.zoho.stratus.sdk.utils.Attribute;
import com.zoho.stratus.sdk.utils.Attributes;

import java.util.Optional;

/**
 * Settings a single request carries past the client's own: execution attributes (such as the
 * OAuth2 credential) and a signer of its own.
 */
public abstract class RequestOverrideConfiguration {

    private final Attributes attributes;
    private final Signer signer;

    protected RequestOverrideConfiguration(Builder<?> builder) {
        BuilderImpl<?> impl = (BuilderImpl<?>) builder;
        this.attributes = new Attributes().merge(impl.attributes);
        this.signer = impl.signer;
    }

    /**
     * A copy for each call, so merging per-request attributes into it leaves this configuration
     * as it was.
     */
    public Attributes attributes() {
        return new Attributes().merge(attributes);
    }

    public Optional<Signer> signer() {
        return Optional.ofNullable(signer);
    }

    public abstract Builder<? extends Builder> toBuilder();

    public interface Builder<B extends Builder> {

        <T> B putAttribute(Attribute<T> attribute, T value);

        B signer(Signer signer);

        RequestOverrideConfiguration build();
    }

    protected abstract static class BuilderImpl<B extends Builder> implements Builder<B> {

        private final Attributes attributes = new Attributes();
        private Signer signer;

        protected BuilderImpl() {
        }

        protected BuilderImpl(RequestOverrideConfiguration configuration) {
            this.attributes.merge(configuration.attributes);
            this.signer = configuration.signer;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> B putAttribute(Attribute<T> attribute, T value) {
            attributes.putAttribute(attribute, value);
            return (B) this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public B signer(Signer signer) {
            this.signer = signer;
            return (B) this;
        }
    }
}
