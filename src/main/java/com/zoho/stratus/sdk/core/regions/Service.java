/*
 * Describes one endpoint a region offers: a name, a host name and an optional virtual host name.
 * Instances come either from Jackson or from the fluent Builder. Jackson binds the JSON keys name,
 * hostname and vhs through the annotated constructor. The Builder's build passes the builder
 * itself to the public constructor. Equality and hashing look only at name and host name.
 */
package com.zoho.stratus.sdk.core.regions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class Service {

    private final String name;
    private final String hostName;
    private final String virtualHostName;

    /**
     * Jackson calls this constructor during convertValue in the metadata loader; a key absent from
     * the JSON arrives as null.
     */
    @JsonCreator
    Service(@JsonProperty("name") String name, @JsonProperty("hostname") String hostName,
            @JsonProperty("vhs") String virtualHostName) {
        this.name = name;
        this.hostName = hostName;
        this.virtualHostName = virtualHostName;
    }

    public Service(Builder builder) {
        this.name = builder.name;
        this.hostName = builder.hostName;
        this.virtualHostName = builder.virtualHostName;
    }

    public String getName() {
        return name;
    }

    public String getHostName() {
        return hostName;
    }

    public String getVirtualHostName() {
        return virtualHostName;
    }

    @Override
    public String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", hostName='" + hostName + '\'' +
                ", virtualHostName='" + virtualHostName + '\'' +
                '}';
    }

    @Override
    public boolean equals(final Object service) {
        if (this == service) {
            return true;
        }
        if (service == null || getClass() != service.getClass()) {
            return false;
        }

        final Service otherService = (Service) service;
        // The virtual host name takes no part in equality, so two services that differ only there
        // are equal.
        return Objects.equals(this.name, otherService.name) && Objects.equals(this.hostName, otherService.hostName);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal services get equal hash codes.
        return (31 * this.name.hashCode()) + (31 * this.hostName.hashCode());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String name;
        private String hostName;
        private String virtualHostName;

        private Builder() {

        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withHostName(String hostName) {
            this.hostName = hostName;
            return this;
        }

        public Builder withVirtualHostName(String virtualHostName) {
            this.virtualHostName = virtualHostName;
            return this;
        }

        public Service build() {
            return new Service(this);
        }

    }

}
