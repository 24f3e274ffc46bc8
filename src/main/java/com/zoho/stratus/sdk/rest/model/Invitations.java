package com.zoho.stratus.sdk.rest.model;

/**
 * An invitation to the organization that is still open. Its JSON fields are kept as they come, by name.
 */
public class Invitations extends JsonFields {
}
