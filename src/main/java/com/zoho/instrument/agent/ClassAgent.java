/*
 * Java agent entry point. Loading the class optionally installs the Conscrypt provider at the
 * highest priority and loads default bytecode rules from a classpath XML resource. premain then
 * registers a call manager and a class-file transformer with the JVM.
 */
package com.zoho.instrument.agent;

import com.zoho.instrument.CallManagerImpl;

import java.lang.instrument.Instrumentation;
import java.net.MIClassHolder;
import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.conscrypt.Conscrypt;

public class ClassAgent {

	private static Logger logger = Logger.getLogger("com.zoho.instrument.MIAgent");

	static {
		try {
			// Stays off unless the system property is "true". Any failure here or in loading the
			// XML is only logged, so the agent still starts.
			boolean enableConscrypt = Boolean.parseBoolean(System.getProperty("com.zoho.sas.enableConscrypt", "false"));
			if (enableConscrypt) {
				Security.insertProviderAt(Conscrypt.newProviderBuilder().build(), 1);
				logger.info("conscrypt enabled as first security provider...");
			} else {
				logger.info("conscrypt disabled ...");
			}
		} catch (Throwable th) {
			logger.log(Level.SEVERE, "Exception while initialising conscrypt", th);
		}
		try {
			new BCIXmlParser().loadDefaultBC("/default-byte-code.xml");
		} catch (Exception e) {
			logger.info("Exception while reading default-byte-code.xml" + e);
		}
	}

	/**
	 * Invoked by the JVM before the application's main method.
	 */
	public static void premain(String args, Instrumentation inst) {
		MIClassHolder.setCallManager(new CallManagerImpl());
		inst.addTransformer(new ByteCodeTransfomer());
	}
}
