/*
 * Static shortcuts that return view-manager proxies for the service ID from MICSInitializer:
 * enterprise scope with group ID -1 or a given group, or service scope with -1.
 */
package com.zoho.instrument.ma;

public class MICSViewManager extends MICSProxyFactory.ViewManagerProxy
{
	public static IViewManager getMICSEInstance() throws Exception
	{
		return MICSProxyFactory.ViewManagerProxy.getInstance(Scope.ENTERPRISE,-1,MICSInitializer.getServiceID());
	}
	public static IViewManager getMICSEInstance(long groupID) throws Exception
	{
		return MICSProxyFactory.ViewManagerProxy.getInstance(Scope.ENTERPRISE,groupID,MICSInitializer.getServiceID());
	}
	public static IViewManager getZMICSInstance() throws Exception
	{
		return MICSProxyFactory.ViewManagerProxy.getInstance(Scope.SERVICE,-1,MICSInitializer.getServiceID());
	}
}
