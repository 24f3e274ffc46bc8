package com.zoho.stratus.sdk.rest.model;

/**
 * Principal 객체입니다.
 * 현재 이 객체는 다음을 확장합니다. 
 * 1. AllPrincipals 
 * 2. ClientPortalPricipal 
 * 3. PrincipalUser(Path value : Service,IAM)
 * 4. TrustedSingerPrincipal
 * 그러므로 대상을 명확히 타깅하는 경우 해당 객체를 사용하고, 그 외인경우 이 객체를 사용하십시오!
 */
public abstract class Principal {

	/**
	 * @return Get the type of the class
	 */
	public abstract PrincipalUserType getType();
}
