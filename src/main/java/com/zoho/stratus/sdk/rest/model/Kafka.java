package com.zoho.stratus.sdk.rest.model;

/**
 * A Kafka target of bucket notifications. Its JSON fields are kept as they come, by name.
 */
public class Kafka extends JsonFields {
}
