package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.utils.Validate;

/**
 * The body of an import: where the objects come from and the bucket they go to.
 */
public class ImportPayload {

    @JsonProperty("importSource")
    private final ImportSource importSource;

    @JsonProperty("importDestination")
    private final ImportDestination importDestination;

    public ImportPayload(ImportSource importSource, ImportDestination importDestination) {
        this.importSource = Validate.paramNotNull(importSource, "importSource");
        this.importDestination = Validate.paramNotNull(importDestination, "importDestination");
    }

    public ImportSource getImportSource() {
        return importSource;
    }

    public ImportDestination getImportDestination() {
        return importDestination;
    }

    /** The bucket of this store the objects are imported into. */
    public static class ImportDestination {

        @JsonProperty("zosBucket")
        private final String zosBucket;

        public ImportDestination(String zosBucket) {
            this.zosBucket = Validate.paramNotBlank(zosBucket, "zosBucket");
        }

        public String getZosBucket() {
            return zosBucket;
        }
    }
}
