/*
 * Holds a list of organization users and always reports its type as Defined, which tells it apart
 * from the All type.
 */
package com.zoho.stratus.sdk.rest.model;

import java.util.List;

/**
 * IAM users listed per organization.
 */
public class IAMUsers extends IAMUser {

    private final List<ServiceOrganizationUser> serviceOrganizationUsers;

    public IAMUsers(List<ServiceOrganizationUser> serviceOrganizationUsers) {
        this.serviceOrganizationUsers = serviceOrganizationUsers;
    }

    public List<ServiceOrganizationUser> getServiceOrganizationUsers() {
        return serviceOrganizationUsers;
    }

    @Override
    public IAMUserType getType() {
        return IAMUserType.Defined;
    }
}
