/*
 * Batches events. addEvent merges each event into a shared static map under the class lock. The
 * thread started by initialize swaps in a fresh map under that same lock and passes the old map's
 * keys to a MetricHolder as one TrackerDataContent.
 */
package com.zoho.instrument.ma;

import com.zoho.instrument.MetricHolder;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The EventStore class contains the logic for assembling and batching events
 * to be sent to MICS.
 * 
 */
public class EventStore extends TimerTask{

	
	private static Logger logger = Logger.getLogger(EventStore.class.getName());

	private static ConcurrentHashMap<TrackerData, TrackerData> currentDataMap = 
				new ConcurrentHashMap<TrackerData, TrackerData>();
	
	private static ConcurrentHashMap<TrackerData, TrackerData> previousDataMap;
	
	private static boolean isInitialized= false;
	
	private static MetricHolder holder = new MetricHolder(MetricHolder.MetricHolderType.MICSE_EVENT, 10000);
	

	public static void initialize() throws Exception{
		if(! isInitialized)
		{
			Timer timer = new Timer("micse-event-thread", true);
			
			EventStore tds = new EventStore();
			
			timer.schedule(tds, 5000L, 100L);
			
			isInitialized = true;
			
			logger.log(Level.INFO, "micse event thread is initialized successfully");
		}
		else {
			logger.log(Level.INFO, "Already micse event thread is initialized");
		}
	}
	
	/**
	 * Static synchronized, so it shares the EventStore.class lock with the swap in run; an add
	 * finishes wholly before or after a swap.
	 */
	public static synchronized void addEvent(Event event) {
		TrackerData data = event.getTrackerData();
		/* To check and put the value to map if the map already has the value use that one */
		TrackerData existing = currentDataMap.putIfAbsent(data, data);
		// An equal TrackerData already stored is the one hit, so repeats within one batch share a
		// single entry.
		data = existing==null ? data : existing;
		data.hit();
	}

	@Override
	public void run() {
		// run never returns, so this loop's 10-second sleep, not the timer's 100 ms period, sets
		// how often batches go out.
		while(true) {
			try {
				if(! currentDataMap.isEmpty())
				{
					synchronized (EventStore.class) {
						previousDataMap = currentDataMap;
						currentDataMap = new ConcurrentHashMap<TrackerData, TrackerData>();
					}
					Set<TrackerData> dataSet = previousDataMap.keySet();
					TrackerDataStore.TrackerDataContent obj = new TrackerDataStore.TrackerDataContent(dataSet);
					holder.addMetrics(obj);
				}
				Thread.sleep(10000L);
			} catch ( Throwable excp) {
				logger.log(Level.INFO, "Exception while sending micse event data", excp);
			}
		} 
	}
}
