/*
 * Gathers TrackerData records from any thread into a shared map that merges equal records and
 * counts their hits, and regularly hands each accumulated batch to a MetricHolder. Producers call
 * addTrackerData under the read side of a lock. The background loop takes the write side only to
 * swap in an empty map, so every add lands in either the batch being handed off or the next one.
 * initialize starts the daemon timer thread that runs the loop.
 */
package com.zoho.instrument.ma;

import com.zoho.instrument.MetricHolder;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TrackerDataStore extends TimerTask{

	private  static Logger logger=Logger.getLogger(TrackerDataStore.class.getName());
	private static ConcurrentHashMap<TrackerData,TrackerData> currentDataMap = new ConcurrentHashMap<TrackerData,TrackerData>();
	private static ConcurrentHashMap<TrackerData,TrackerData> previousDataMap;
	private static final ReentrantReadWriteLock swapLock = new ReentrantReadWriteLock();
	private static boolean isInitialized= false;
	private static MetricHolder holder = new MetricHolder(MetricHolder.MetricHolderType.FEATURE_TRACKER,10000);

	public static void initialize() throws Exception
	{
		if(!isInitialized)
		{
			Timer timer = new Timer("mi-feature-tracking-thread", true);
			TrackerDataStore tds= new TrackerDataStore();
			// The first run starts after 5 seconds; run itself loops and pauses 10 seconds between
			// passes.
			timer.schedule(tds, 5000, 100);
			isInitialized =true;
		}
		else
		{
			logger.log(Level.INFO,"Already feature tracking thread is initialized");
		}

	}

	public static void addTrackerData(TrackerData data)
	{
		swapLock.readLock().lock();
		try
		{
			// Equal records (same identity fields and same minute) collapse onto the first
			// instance stored, whose counter is then incremented. A newly stored record goes from
			// 0 to 1.
			TrackerData old = currentDataMap.putIfAbsent(data, data); // return old one if already there
			data = old==null?data:old;
			data.hit();
		}
		finally
		{
			swapLock.readLock().unlock();
		}
	}
	@Override
	public void run() {
		while(true)
		{
			try
			{
				// The swap happens under the write lock so that no producer is midway through
				// adding to the map being handed off. The batch is then passed on outside the
				// lock.
				if(!currentDataMap.isEmpty())
				{
					swapLock.writeLock().lock();
					try
					{
						previousDataMap=currentDataMap;
						currentDataMap=new ConcurrentHashMap<TrackerData,TrackerData>();
					}
					finally
					{
						swapLock.writeLock().unlock();
					}
					Set<TrackerData> dataSet=previousDataMap.keySet();
					TrackerDataContent obj = new TrackerDataContent(dataSet);
					holder.addMetrics(obj);

				}
				// A failure anywhere in the pass is logged by the catch below and the loop carries
				// on.
				Thread.sleep(10000);


			}
			catch(Throwable excp)
			{
				logger.log(Level.INFO, "Exception while sending feature tracking data", excp);
			}


		}

	}
	/**
	 * Carries one batch: the key set view of the swapped-out map, plus a port that stays 0 until
	 * setPort is called.
	 */
	public static class TrackerDataContent
	{
		public Set<TrackerData> dataSet;
		public int port;
		public TrackerDataContent(Set<TrackerData> dataSet)
		{
			this.dataSet=dataSet;
		}
		public Set<TrackerData> getTrackerData()
		{
			return dataSet;
		}
		public void setPort(int port)
		{
			this.port=port;
		}
		public int getPort()
		{
			return this.port;
		}
	}


}
