package com.zoho.instrument.ma;

/**
 * Scope in which a field/feature is created.
 */
public enum Scope
{
	/**
	 * getName returns the display form, for example "Enterprise" for ENTERPRISE.
	 */
	SERVICE("Service"),
	ENTERPRISE("Enterprise"),
	APPLICATION("Application");
	private String scope;
	
	private Scope(String scope)
	{
		this.scope=scope;
	}
	public String getName()
	{
		return scope;
	}
}
