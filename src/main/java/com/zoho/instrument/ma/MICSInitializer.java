package com.zoho.instrument.ma;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Initializer class. This class is called from the client side when the MICS service is
 * initialized
 * 
 */
public class MICSInitializer {

	private static boolean isInitialized= false;
	private static Logger logger = Logger.getLogger(MICSInitializer.class.getName());
	private static long serviceid;

	static void setServiceID(long micsServiceID)
	{
		serviceid = micsServiceID;
	}

	static void setMicsDomain(String micsDomain)
	{
		MICSHTTPInvoker.setMicsDomain(micsDomain);
	}

	public static long getServiceID()
	{
		return serviceid;
	}

	public static String getMicsDomain()
	{
		return MICSHTTPInvoker.getMicsDomain();
	}

	/**
	 * Initializes the MICS subsystem. Calls after the first successful one are
	 * only logged.
	 * 
	 * @param 	micsServiceID 		the MICS generated service ID
	 * @param 	micsInternalDomain  the Internal Domain of the ZMICS servers.
	 */
	public static void initialize(String micsServiceID, String micsInternalDomain) {
		long serviceID;
		try
		{
			if(! isInitialized)
			{
				// A non-numeric ID throws NumberFormatException before anything is stored. The
				// class then stays uninitialized, so a later call can retry.
				serviceID = Long.parseLong(micsServiceID);
				MICSInitializer.setServiceID(serviceID);
				MICSInitializer.setMicsDomain(micsInternalDomain);
				// The flag is set only after both values are stored. Later calls change nothing,
				// even with different values.
				isInitialized = true;
				logger.log(Level.INFO, "MICS serviceid/domain initialized successfully. MICSServiceID: {0}, MICSDomain: {1}",new Object[]{micsServiceID, micsInternalDomain});
			}
			else {
				logger.log(Level.INFO, "MICS serviceid/domain already initialized. MICSServiceID: {0}, MICSDomain: {1}",new Object[]{micsServiceID, micsInternalDomain});
			}
		} catch (Exception e) {
			// Both raw inputs are logged, and then the exception is rethrown to the caller.
			logger.log(Level.INFO, "MICS serviceid/domain initalization failed. MICSServiceID: {0}, MICSDomain: {1}",new Object[]{micsServiceID, micsInternalDomain});
			logger.log(Level.SEVERE, "MICS initialization failed.", e);
			throw e;
		}

	}

}
