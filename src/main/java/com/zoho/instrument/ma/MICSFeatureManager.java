/*
 * Static factories returning a feature manager proxy bound to a scope, a group ID and the service
 * ID held by MICSInitializer. Until initialize succeeds that service ID is 0.
 */
package com.zoho.instrument.ma;

/**
 * The class that manages adding, updating and deleting Features and Properties.
 *
 */
public class MICSFeatureManager extends MICSProxyFactory.FeatureManagerProxy {
    
    /**
     * Without a group ID, -1 is passed as the group.
     */
    public static IFeatureManager getMICSEInstance() throws Exception {
		return MICSProxyFactory.FeatureManagerProxy.getInstance(Scope.ENTERPRISE, -1, MICSInitializer.getServiceID());
	}
    
    public static IFeatureManager getMICSEInstance(long groupID) throws Exception {
		return MICSProxyFactory.FeatureManagerProxy.getInstance(Scope.ENTERPRISE, groupID, MICSInitializer.getServiceID());
	}

    public static IFeatureManager getZMICSInstance() throws Exception {
		return MICSProxyFactory.FeatureManagerProxy.getInstance(Scope.SERVICE, -1, MICSInitializer.getServiceID());
	}
    
    
}
