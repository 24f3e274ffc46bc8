/*
 * The kinds of Principal; PrincipalSerializer chooses its output shape from these.
 */
package com.zoho.stratus.sdk.rest.model;

public enum PrincipalUserType {
	All,
	Defined,
	TrustedSigner,
	ClientPortal
}
