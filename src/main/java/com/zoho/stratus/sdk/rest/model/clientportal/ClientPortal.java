/*
 * Immutable-field value object for one client portal: a portal id, a flag for covering all
 * organizations and a list of ClientPortalOrganization entries. The nested Builder sets these and
 * the getters read them back. Nothing is validated, so any field left unset stays null or false.
 */
package com.zoho.stratus.sdk.rest.model.clientportal;

import java.util.List;

public class ClientPortal {
    private final String portalId;
    private final boolean includeAllOrganizations;
    private final List<ClientPortalOrganization> clientPortalOrganizations;

    private ClientPortal(Builder builder){
        this.portalId = builder.portalId;
        this.includeAllOrganizations = builder.includeAllOrganizations;
        // The builder's list reference is kept as is, neither copied nor wrapped, so later changes
        // to the caller's list show through getClientPortalOrganizations.
        this.clientPortalOrganizations = builder.clientPortalOrganizations;
    }


    public String getPortalId() {
        return portalId;
    }

    public boolean isIncludeAllOrganizations() {
        return includeAllOrganizations;
    }

    public List<ClientPortalOrganization> getClientPortalOrganizations() {
        return clientPortalOrganizations;
    }

    public static Builder builder(){
        return new Builder();
    }

    public final static class Builder{

        private  String portalId;
        private boolean includeAllOrganizations;
        private List<ClientPortalOrganization> clientPortalOrganizations;

        private Builder(){

        }

        public Builder withPortalId(String portalId){
            this.portalId = portalId;
            return this;
        }

        public Builder withOrganizations(List<ClientPortalOrganization> clientPortalOrganizations){
            this.clientPortalOrganizations = clientPortalOrganizations;
            return this;
        }

        public Builder withAllOrganizations(boolean includeAllOrganizations){
            this.includeAllOrganizations = includeAllOrganizations;
            return this;
        }

        public ClientPortal build() {
            return new ClientPortal(this);
        }
    }
}
