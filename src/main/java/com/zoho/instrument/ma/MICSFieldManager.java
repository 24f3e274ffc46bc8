/*
 * Static factories returning a field manager proxy bound to a scope, a group ID and
 * MICSInitializer's service ID, which stays 0 until initialize succeeds.
 */
package com.zoho.instrument.ma;

/**
 * The class that manages adding, updating and deleting Fields and Field Values.
 *
 */
public class MICSFieldManager extends MICSProxyFactory.FieldManagerProxy {

	
	/**
	 * Group-ID variants pass groupID through; the others pass -1.
	 */
	public static IFieldManager getMICSEInstance(long groupID) throws Exception {
		return MICSProxyFactory.FieldManagerProxy.getInstance(Scope.ENTERPRISE, groupID, MICSInitializer.getServiceID());
	}
	
	public static IFieldManager getMICSEInstance() throws Exception {
		return MICSProxyFactory.FieldManagerProxy.getInstance(Scope.ENTERPRISE, -1, MICSInitializer.getServiceID());
	}


	/**
	 * ZMICS instances use SERVICE scope, MICSE instances ENTERPRISE.
	 */
	public static IFieldManager getZMICSInstance() throws Exception {
		return MICSProxyFactory.FieldManagerProxy.getInstance(Scope.SERVICE, -1,MICSInitializer.getServiceID()); 
	}
	
	public static IFieldManager getZMICSInstance(long groupID) throws Exception {
		return MICSProxyFactory.FieldManagerProxy.getInstance(Scope.SERVICE, groupID,MICSInitializer.getServiceID()); 
	}

}
