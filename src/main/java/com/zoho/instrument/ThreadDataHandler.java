/*
 * Detects request threads that have stopped using CPU and reports them as hung. addThreadInfo
 * registers a request with the current local minute. A daemon timer runs every minute and calls
 * addHangedThreadsToMap, which refreshes that minute whenever the thread's CPU time advances. When
 * CPU time is unchanged for longer than the threshold, it stores a row keyed by thread id and
 * request start time. The timer then sends all recent rows as one event and clears them once the
 * event is accepted or when no thread is found hung.
 */
package com.zoho.instrument;

import com.zoho.instrument.event.Event;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadDataHandler {
	/**
	 * Each value is the local minute, in epoch ms, when the request's thread was last seen using
	 * CPU.
	 */
	private static Map<Request, Long> map = new ConcurrentHashMap<Request, Long>();
	private static ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();

	private static Logger logger = Logger.getLogger(ThreadDataHandler.class.getName());
	
	/**
	 * Rows stay here across runs until an event is accepted, so a thread still hung next minute
	 * replaces its row instead of adding another.
	 */
	private static Map<RequestDetails, ArrayList<String>> eventLogsToBeAdded = new ConcurrentHashMap<>();
	
	static{
			TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try{
		            // This counts only threads found hung in this run, while rows stored by
		            // earlier runs are still sent below.
		            int noOfHangedThreads = addHangedThreadsToMap();
		            long currentTime = System.currentTimeMillis();
		            if (noOfHangedThreads > 0) {
		            	ArrayList<ArrayList<String>> eventLogs = new ArrayList<>();
		            	ArrayList<String> headings = new ArrayList<>();
		            	headings.add("SAS DataSpaceID");
		            	headings.add("URL");
		            	headings.add("Thread ID");
		            	headings.add("Thread Name");
		            	headings.add("Hanged Since");
		            	headings.add("Hanged Till");
		            	headings.add("Stack Trace");
		            	eventLogs.add(headings);
		            	
		            	for(RequestDetails reqDetails : eventLogsToBeAdded.keySet()){
		            		//Don't send the events whose last updated time is older than one hour
		            		if(reqDetails.lastUpdatedTime < (currentTime - 3600000)){
		            			eventLogsToBeAdded.remove(reqDetails);
		            			continue;
		            		}
		            		eventLogs.add(eventLogsToBeAdded.get(reqDetails));
		            	}
		            	
		            	// The count excludes the heading row and can differ from
		            	// noOfHangedThreads, because it includes earlier rows and leaves out stale
		            	// ones.
		            	boolean eventAdded = Event.createEvent("HANGED_THREADS", "No. of hanged threads:" + (eventLogs.size() - 1), null, null, eventLogs, "HANGED_THREADS_DETAILS", Long.valueOf((eventLogs.size() - 1)));
		            	if(eventAdded){
		            		// If createEvent returns false, the rows are kept and retried on the
		            		// next run that finds a hung thread.
		            		eventLogsToBeAdded.clear();
		            	}
		            }
		            else{
		            	eventLogsToBeAdded.clear();
		            }
				}
				catch(Exception e){
					logger.log(Level.SEVERE, "Exception while sending hanged thread data to MI", e);
				}
			}
		};
		// To run the task for every 1min
		(new Timer(true)).schedule(task, 60*1000L, 60*1000L);
	}
	
	public static void addThreadInfo(Request req) {
		long time = System.currentTimeMillis();
		int offset = TimeZone.getDefault().getOffset(time);
		// Rounding to the local minute matches the rounding in addHangedThreadsToMap, so the
		// idle-time difference is a whole number of minutes.
		time = ((time + offset)/(60*1000)) * (60 * 1000) - offset;
		map.put(req, time);
	}

	static void removeRequest(Request req) {
		map.remove(req);
	}
	
	//Method to check for hanged threads in the Request map and add it to eventLogsToBeAdded map. 
	public static int addHangedThreadsToMap(){
		
		long time = System.currentTimeMillis();
		int offset = TimeZone.getDefault().getOffset(time);
		time = ((time + offset)/(60*1000)) * (60 * 1000) - offset;
		Set<Request> requests = map.keySet();
		int noOfHangedThreads=0;
		for (Request req : requests) {
			// A value of 1 means the request is still running and 0 means it has finished. Any
			// other value leaves the entry untouched.
			if(req.getISCompleted()==1){
				long currentCpuTime = mxBean.getThreadCpuTime(req.getThreadID());
				// An unchanged CPU reading means the thread used no CPU since the last check.
				if (currentCpuTime == req.oldCpuTime) {
					req.noOfSameStateSeen = req.noOfSameStateSeen + 1;
					// ThreadMXBean.getThreadInfo returns null for a thread that is no longer
					// alive, so that request is dropped from tracking.
					ThreadInfo th = mxBean.getThreadInfo(req.getThreadID());
					if(th != null) {
						String stackTrace = Request.convertArrayToString(req.currentThread.getStackTrace());
						int duration;
						// A configured value of zero counts as not set, and the default is
						// 1,800,000 ms.
						if(Configuration.getFromConstantMap(Configuration.Constants.HANGED_THREAD_THRESHOLD) == 0) {
							duration = 1800000;
						}
						else {
								duration = Configuration.getFromConstantMap(Configuration.Constants.HANGED_THREAD_THRESHOLD);
								
						}
						Long lastWorkedTime = map.get(req);
						// Both times are rounded to the minute and the comparison is strict. With
						// the default threshold, last work at 10:00 is not flagged at 10:30 but is
						// flagged at 10:31, since 1,860,000 > 1,800,000.
						if (lastWorkedTime != null && time - lastWorkedTime > duration) {
							ArrayList<String> element = new ArrayList<>();
							element.add(req.getUserid()+"");
							element.add(req.getURL());
							element.add(th.getThreadId()+"");
							element.add(th.getThreadName());
							element.add(new Date(lastWorkedTime)+"");
							element.add(new Date(time)+"");
							element.add(stackTrace);
							
							RequestDetails reqDetails = new RequestDetails(th.getThreadId(), req.getStartTime(), time);
							// put alone on an existing key would keep the old key object with its
							// old lastUpdatedTime, so the key is removed first to store the new
							// minute.
							eventLogsToBeAdded.remove(reqDetails);
							eventLogsToBeAdded.put(reqDetails, element);
							noOfHangedThreads=noOfHangedThreads+1;
						}
					}
					else {
						map.remove(req);
					}

				} 
				else {
					// CPU moved, so the reading is saved, the counter resets, and the last-worked
					// minute becomes now.
					req.oldCpuTime = currentCpuTime;
					req.noOfSameStateSeen = 0;
					map.put(req, time);
				}
			}
			else if(req.getISCompleted()==0) {
				map.remove(req);
			}
		}
		return noOfHangedThreads;
	}

	public static class ThreadDataContent {
		private Set<ThreadInfoVO> threadInfoSet;
		/**
		 * port stays 0 unless setPort is called.
		 */
		private int port;

		public ThreadDataContent(Set<ThreadInfoVO> set) {
			this.threadInfoSet = set;
		}

		public Set<ThreadInfoVO> getThreadInfoSet() {
			return threadInfoSet;
		}

		public void setThreadInfoSet(Set<ThreadInfoVO> tsSet) {
			this.threadInfoSet = tsSet;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}
	}
	
	/**
	 *  Key of the eventLogsToBeAdded map: a thread id together with the start time of its request,
	 *  so a later request executed on the same thread is kept apart.
	 */
	public static class RequestDetails
	{
		long threadId;
		long startTime;
		/**
		 * lastUpdatedTime is left out of equals and hashCode, so rows for the same thread and
		 * request match whatever minute they were recorded.
		 */
		long lastUpdatedTime;
		
		public RequestDetails(long threadId,long startTime,long lastUpdatedTime)
		{
			this.threadId=threadId;
			this.startTime=startTime;
			this.lastUpdatedTime=lastUpdatedTime;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Each long is folded into an int by XORing its high and low halves. The hash uses
			// only the two fields that equals compares, which keeps the two methods consistent.
			result = prime * result + (int) (startTime ^ (startTime >>> 32));
			result = prime * result + (int) (threadId ^ (threadId >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			RequestDetails other = (RequestDetails) obj;
			if (startTime != other.startTime) {
				return false;
			}
			if (threadId != other.threadId) {
				return false;
			}
			return true;
		}
		
	}
	
	
	

}
