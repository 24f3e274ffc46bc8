/*
 * Base of import sources, serialized with a type field. The self-typed Builder<B> lets withType
 * return the subclass's builder, so a chain keeps that builder's own setters.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Where an import reads from; the subclass carries the source's own details.
 */
public abstract class ImportSource {

    @JsonProperty("type")
    private final String type;

    protected ImportSource(Builder<?> builder) {
        this.type = builder.type;
    }

    public String getType() {
        return type;
    }

    public abstract static class Builder<B extends Builder<B>> {

        protected String type;

        public B withType(String type) {
            this.type = type;
            return self();
        }

        protected abstract B self();

        public abstract ImportSource build();
    }
}
