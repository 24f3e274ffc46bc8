package com.zoho.stratus.sdk.rest.model;

/**
 * A user of an organization. Its JSON fields are kept as they come, by name.
 */
public class OrganizationUser extends JsonFields {
}
