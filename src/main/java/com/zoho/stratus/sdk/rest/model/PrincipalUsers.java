/*
 * A Principal made of an optional IAM user spec and a list of service names, reported as Defined.
 * PrincipalSerializer leaves out IAM when user is null and leaves out Service when the list is
 * empty.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

@JsonSerialize(using = PrincipalSerializer.class)
public class PrincipalUsers extends Principal{
	
	@JsonProperty("IAM")
	private IAMUser user;
	
	@JsonProperty("Service")
	private List<String> zohoServices = new ArrayList<>();
	
	public PrincipalUsers(IAMUser user, List<String> zohoServices) {
		this.user = user;
		this.zohoServices = zohoServices;
	}
	public PrincipalUsers(List<String> zohoServices) {
		this.zohoServices = zohoServices;
	}
	/**
	 * This constructor keeps zohoServices as the initial empty list, so Service is omitted when
	 * the principal is serialized.
	 */
	public PrincipalUsers(IAMUser user) {
		this.user = user;
	}
	
	public IAMUser getUser() {
		return user;
	}
	public List<String> getZohoServices() {
		return zohoServices;
	}
	@Override
	public PrincipalUserType getType() {
		return PrincipalUserType.Defined;
	}
}
