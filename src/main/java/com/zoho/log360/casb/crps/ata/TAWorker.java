/*
 * Runnable that TAPoller schedules; each run calls every processor's doWork in list order and logs
 * any exception. isRunning is a volatile flag that other threads can read while a cycle is in
 * progress.
 */
package com.zoho.log360.casb.crps.ata;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TAWorker implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(TAWorker.class);

	private volatile boolean isRunning;

	private final List<TAProcessor> taProcessors;
	private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

	@Override
	public void run() {
		try {
			isRunning = true;
			// An exception from one processor skips the rest for that cycle and leaves isRunning
			// true, because stop() is not reached.
			taProcessors.forEach(TAProcessor::doWork);
			stop();
		} catch (Exception e) {
			SERVER.error("Error during polling execution: ", e);
		}
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void stop() {
		isRunning = false;
	}

	public TAWorker(final List<TAProcessor> taProcessors) {
		this.taProcessors = taProcessors;
	}
}
