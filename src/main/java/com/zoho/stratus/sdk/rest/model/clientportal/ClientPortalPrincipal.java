/*
 * Principal subtype granting access through the client portals of a named service, either all of
 * them or a chosen list of ClientPortal entries. The nested Builder assembles it, getType reports
 * PrincipalUserType.ClientPortal, and PrincipalSerializer writes it to JSON.
 */
package com.zoho.stratus.sdk.rest.model.clientportal;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zoho.stratus.sdk.rest.model.Principal;
import com.zoho.stratus.sdk.rest.model.PrincipalSerializer;
import com.zoho.stratus.sdk.rest.model.PrincipalUserType;

import java.util.Collections;
import java.util.List;

@JsonSerialize(using = PrincipalSerializer.class)
public class ClientPortalPrincipal extends Principal {

    private final String serviceName;
    private final boolean allPortals;
    private final List<ClientPortal> clientPortals;

    private ClientPortalPrincipal(Builder builder){
        this.serviceName = builder.serviceName;
        this.allPortals = builder.allPortals;
        // Collections.unmodifiableList throws NullPointerException on null, so withAllPortals or
        // withClientPortals with a non-null list must be called before build.
        this.clientPortals = Collections.unmodifiableList(builder.clientPortals);
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isAllPortals() {
        return allPortals;
    }

    public List<ClientPortal> getClientPortals() {
        return clientPortals;
    }

    public static Builder builder(){
        return new Builder();
    }

    public final static class Builder{

        private String serviceName;
        private boolean allPortals;
        private List<ClientPortal> clientPortals;

        private Builder(){

        }

        public Builder withServiceName(String serviceName){
            this.serviceName = serviceName;
            return this;
        }

        /**
         * The two portal setters overwrite each other: withAllPortals clears the list and
         * withClientPortals resets the flag to false, so the last call decides the scope.
         */
        public Builder withAllPortals(boolean isAllPortals){
            this.clientPortals = Collections.emptyList();
            this.allPortals = isAllPortals;
            return this;
        }

        public Builder withClientPortals(List<ClientPortal> clientPortals){
            this.allPortals = false;
            this.clientPortals = clientPortals;
            return this;
        }

        public ClientPortalPrincipal build() {
            // The service name is checked before the constructor runs, so a missing or empty name
            // raises IllegalArgumentException even when the portal list is also unset.
            if (this.serviceName == null || this.serviceName.isEmpty()) {
                throw new IllegalArgumentException("Client Portal must have a service Name");
            }
            return new ClientPortalPrincipal(this);
        }
    }

    @Override
    public PrincipalUserType getType() {
        return PrincipalUserType.ClientPortal;
    }
}
