/*
 * Holds one region's id, top-level domain, replica flag and services keyed by name. The
 * constructor is private, so a region is built only through the nested Builder. The builder
 * gathers services from withServices and addService. When the matching domains were set, build
 * then adds a stratus service from the stratus and virtual-host domains and an accounts service
 * from the accounts domain. Identity rests on the id alone.
 */
package com.zoho.stratus.sdk.core.regions;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class ZohoRegion implements RegionMetadata {

    private static final String SERVICE = "stratus";
    private static final String IAM_SERVICE = "accounts";


    private final String id;
    private final String tld;
    private final boolean readOnlyModeSupported;
    private final Map<String, Service> services;

    private ZohoRegion(Builder builder) {
        this.id = builder.id;
        this.tld = builder.tld;
        this.readOnlyModeSupported = builder.readOnlyModeSupported;
        // The region holds the builder's own map instance, not a copy.
        this.services = builder.services;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getTopLevelDomain() {
        return this.tld;
    }

    @Override
    public Collection<Service> getServices() {
        // Returns the map's values view, which reflects the underlying map.
        return this.services.values();
    }

    @Override
    public Optional<Service> getService(final String serviceName) {
        return Optional.ofNullable(this.services.get(serviceName));
    }

    @Override
    public boolean hasReplica() {
        return this.readOnlyModeSupported;
    }

    @Override
    public String toString() {
        return "{" +
                "id='" + id + '\'' +
                ", tld='" + tld + '\'' +
                ", readOnlyModeSupported=" + readOnlyModeSupported +
                '}';
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        final ZohoRegion otherRegion = (ZohoRegion) other;
        // Only the id decides equality, so regions with the same id but different domains or
        // services compare equal; hashCode follows the same field.
        return this.id.equals(otherRegion.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String id;
        private String tld;
        private boolean readOnlyModeSupported;

        /**
         * Optional shortcuts that build turns into service entries; left null, they add nothing.
         */
        private String stratusDomain;
        private String vhsDomain;
        private String accountsDomain;

        private final Map<String, Service> services = new HashMap<>();

        private Builder() {

        }

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Builder withTld(String tld) {
            this.tld = tld;
            return this;
        }

        public Builder supportsReadOnly(boolean roStatus) {
            this.readOnlyModeSupported = roStatus;
            return this;
        }

        public Builder withStratusDomain(final String domain) {
            this.stratusDomain = domain;
            return this;
        }

        public Builder withVhsDomain(final String domain) {
            this.vhsDomain = domain;
            return this;
        }

        public Builder withAccountsDomain(final String domain) {
            this.accountsDomain = domain;
            return this;
        }

        /**
         * Adds or replaces the service under name; a null vhsHost leaves the virtual host name
         * null.
         */
        public Builder addService(final String name, final String hostName, final String vhsHost) {
            final Service.Builder sb = Service.builder().withName(name).withHostName(hostName);
            if(vhsHost != null) {
                sb.withVirtualHostName(vhsHost);
            }
            this.services.put(name, sb.build());
            return this;
        }

        public Builder withServices(final Map<String, Service> services) {
            // Copies entries into the builder's map, replacing any entry with the same name that
            // is already present.
            this.services.putAll(services);
            return this;
        }

        public ZohoRegion build() {
            // Runs after every withServices or addService call, so a stratus domain replaces any
            // stratus service supplied earlier. For example, stratus domain A with vhs domain B
            // yields service stratus with host A and virtual host B, and without a vhs domain the
            // virtual host stays null.
            if(stratusDomain != null) {
                final Service.Builder stratusServiceBuilder = Service.builder()
                        .withName(SERVICE)
                        .withHostName(stratusDomain);
                if(this.vhsDomain != null) {
                    stratusServiceBuilder.withVirtualHostName(this.vhsDomain);
                }
                this.services.put(SERVICE, stratusServiceBuilder.build());
            }
            // Likewise replaces any accounts entry; this service never gets a virtual host name.
            if(accountsDomain != null) {
                this.services.put(IAM_SERVICE, Service.builder().withName(IAM_SERVICE)
                                                                .withHostName(this.accountsDomain)
                                                                .build());
            }
            return new ZohoRegion(this);
        }

    }

}
