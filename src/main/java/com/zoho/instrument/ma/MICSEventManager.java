/*
 * Stamps events with a fixed Scope and hands them to EventStore's batching map. getZMICSInstance
 * gives SERVICE scope and getMICSEInstance gives ENTERPRISE scope; each call creates a new
 * manager.
 */
package com.zoho.instrument.ma;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class that manages sending events to MICS 
 * 
 *
 */
public class MICSEventManager {
	
	private Scope scope;
	
	private static long serviceid;
	private static Logger logger = Logger.getLogger(MICSEventManager.class.getName());
	public static Level level = Level.INFO;

	MICSEventManager(Scope scope) {
		this.scope = scope;
	}
	
	static void setServiceID(long micsServiceID)
	{
		MICSEventManager.serviceid = micsServiceID;
	}
	
	public static long getServiceID()
	{
		return serviceid;
	}
	
	public static MICSEventManager getZMICSInstance() {
		return new MICSEventManager(Scope.SERVICE);
	}

	public static MICSEventManager getMICSEInstance() {
		return new MICSEventManager(Scope.ENTERPRISE);
	}
	/**
	 * Sends the given event to MICS
	 */
	public void sendEvent(Event event) throws Throwable {
		// Scope is set before the add, since the stored TrackerData carries it into the batch; any
		// failure is logged at the static level and rethrown.
		try {
		    event.setScope(scope);
		    EventStore.addEvent(event);
		} catch (Throwable t) {
			logger.log(level, "Exception while sending micse event data", t);
			throw t;
		}
	}
	
}
