/*
 * URL scheme enum, serialized as "http" or "https" with numeric ids 1 and 2. fromValue maps 1 to
 * http and every other id to https.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Protocol {
	@JsonProperty("http")
	http(1),
	@JsonProperty("https")
	https(2);
	
	private final int id;
	
	Protocol(int id){
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	public static Protocol fromValue(int id) {
		switch(id) {
			case 1 :
				return http;
			default :
				return https;
		}
	}
}
