/*
 * Holds the objects reported as restored, bound to the JSON field "successfully_restored".
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.core.JsonPojo;

import java.util.List;

public class RestoreMultipleObjectsResponse implements JsonPojo
{
	private final List<RestoreObject> restoreObjects;
	
	public RestoreMultipleObjectsResponse(@JsonProperty("successfully_restored") List<RestoreObject> restoreObjects) 
	{
		this.restoreObjects = restoreObjects;
	}
	
	/**
	 * Uses the same name as the constructor parameter, so reading and writing JSON agree.
	 */
	@JsonGetter("successfully_restored")
	public List<RestoreObject> getRestoredObjects() {
		return restoreObjects;
	}
}
