package com.zoho.stratus.sdk.core;

import com.zoho.nebula.requests.Response;

import java.util.Objects;

/**
 * Base class for all responses.
 */
public abstract class SdkResponse implements JsonPojo {
    private final Response response;

    protected SdkResponse(Builder builder) {
        this.response = builder.response();
    }

    /**
     * Returns the metadata of the HTTP response.
     *
     * @return the metadata of the HTTP response.
     */
    public Response response() {
        return response;
    }

    /**
     * Create a builder that represents the mutable properties of this object.
     *
     * @return new builder
     */
    public abstract Builder toBuilder();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Requires the same runtime class, so a subclass instance never equals a parent instance
        // even when both wrap the same response.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        SdkResponse sdkResponse = (SdkResponse) obj;
        // Equality and hashCode rest only on the wrapped response; subclass fields count only if
        // subclasses override both methods.
        return Objects.equals(response, sdkResponse.response);
    }


    @Override
    public int hashCode() {
        return Objects.hashCode(response);
    }

    public interface Builder {

        Builder response(Response response);

        Response response();


        /**
         * Method to build immutable response object
         * @return the built response
         */
        SdkResponse build();
    }

    protected static abstract class BuilderImpl implements Builder {
        private Response sdkHttpResponse;

        protected BuilderImpl() {
        }

        /**
         * Copies just the HTTP response from an existing response; subclass builders must copy
         * their own fields.
         */
        protected BuilderImpl(SdkResponse response) {
            this.sdkHttpResponse = response.response();
        }

        public Builder response(Response sdkHttpResponse) {
            this.sdkHttpResponse = sdkHttpResponse;
            return this;
        }

        public Response response() {
            return sdkHttpResponse;
        }

    }
}
