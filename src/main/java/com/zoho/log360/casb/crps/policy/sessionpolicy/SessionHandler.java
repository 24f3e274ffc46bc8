package com.zoho.log360.casb.crps.policy.sessionpolicy;

/**
 * Declares a static no-argument match method whose body is empty, so calling it has no effect.
 */
public class SessionHandler {
	
	public static void match() {
	}
}
