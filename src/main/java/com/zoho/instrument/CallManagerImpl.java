package com.zoho.instrument;

import com.zoho.instrument.dns.DNSCall;

import java.net.MICallInterface;
import java.net.MICallManager;

/**
 * Records the DNS lookups of the rewritten InetAddress as DNSCalls in the thread's current
 * request. The agent creates it at start-up, which also loads the agent's configuration.
 */
public class CallManagerImpl implements MICallManager {

	private static final ThreadLocal<DNSCall> currentCall = new ThreadLocal<>();

	public CallManagerImpl() {
		InstrumentManager.initialize();
	}

	/** Returns the request the lookup is recorded in (null outside a request). */
	@Override
	public MICallInterface createAndStartDNSCall(String host) {
		DNSCall call = DNSCall.newInstance();
		call.start();
		call.setDomain(host);
		currentCall.set(call);
		return InstrumentManager.getCurrentRequest();
	}

	@Override
	public MICallInterface createAndStartDNSCall(byte[] address) {
		DNSCall call = DNSCall.newInstance();
		call.start();
		call.setReverseLookup(true);
		call.setIP(address);
		currentCall.set(call);
		return InstrumentManager.getCurrentRequest();
	}

	@Override
	public void completeCall() {
		DNSCall call = currentCall.get();
		currentCall.remove();
		if (call != null) {
			call.complete();
		}
	}

	@Override
	public void completeCall(Throwable th) {
		DNSCall call = currentCall.get();
		currentCall.remove();
		if (call != null) {
			call.complete(th);
		}
	}
}
