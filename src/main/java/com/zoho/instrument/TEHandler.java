/*
 * Watches thread-pool jobs for ones that run too long and reports them as events. Other code
 * registers a running request with addToLongRunningJobs and drops it with removeRequest. A daemon
 * timer runs every minute and calls sendLongRunningJobs, which removes completed requests and
 * builds one table row for each request past its pool's duration threshold, grouped by the
 * request's custom string. The timer then raises one event for each pool whose row count reaches
 * that pool's job-count threshold.
 */
package com.zoho.instrument;

import com.zoho.instrument.event.Event;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TEHandler {
	/**
	 * Holds the registered requests, keyed by the Request object itself. An entry leaves only
	 * through removeRequest or when the timer finds its request completed.
	 */
	private static ConcurrentHashMap<Request, Long> reqMap = new ConcurrentHashMap<Request, Long>();
	private static ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
	
	private static Logger logger = Logger.getLogger(TEHandler.class.getName());
	
	static{
		// These eight column titles must stay in the same order as the eight values added to each
		// row in sendLongRunningJobs. The same list is reused as the first row of every event.
		ArrayList<String> headings = new ArrayList<>();
		headings.add("Job Id");
		headings.add("Class Name");
		headings.add("SAS ID");
		headings.add("Scheduled Time");
		headings.add("Job Started At");
		headings.add("Executing for");
		headings.add("Cpu Time(ms)");
		headings.add("Stack Trace");
		
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try{
					// Only pools with at least one row over the duration threshold come back, so
					// pools with nothing to report never reach the job-count check.
					ConcurrentHashMap<String, Value> eventLogsToBeAdded = sendLongRunningJobs();
					if (eventLogsToBeAdded.size() > 0) {
						for (String threadPoolName : eventLogsToBeAdded.keySet()) {
							Value value = eventLogsToBeAdded.get(threadPoolName);
							Configuration.TEConf te = Configuration.getTEConf(threadPoolName);
							// For example, with a job-count threshold of 3 and two slow jobs,
							// nothing is sent for that pool this minute.
							if(value.getNumberOflongRunningJobs() < te.getNoOfJobsThreshold()){ // Processing the current threadPool jobs, only if its long running jobs count reaches the threshold
								continue;
							}
							ArrayList<ArrayList<String>> eventLogs = new ArrayList<>();
							eventLogs.add(headings);
							eventLogs.addAll(value.getEventLogs());
							// The count excludes the heading row, so it equals the number of slow
							// jobs in the table.
							Event.createEvent("TE_LONG_RUNNING_JOBS", "No. of Long Running Jobs:" + (eventLogs.size() - 1), threadPoolName, null, eventLogs, "LONG_RUNNING_JOBS_DETAILS", Long.valueOf(eventLogs.size() - 1));
						}
					}
				}
				catch(Exception e){
					// Catching here keeps the Timer thread alive, since an exception escaping run
					// would end the Timer and stop all later checks.
					logger.log(Level.SEVERE, "Exception while sending TE Long Running Jobs to MI", e);
				}
				
			}
		};
		// To run the task for every 1min
		(new Timer(true)).schedule(task, 60*1000L, 60*1000L);
	}
	
	
	
	static void addToLongRunningJobs(Request req, Long duration){
		// The custom string is what selects the pool configuration and groups the rows, so a
		// request without one is never tracked.
		if(req.getCustomString() == null){
			return;
		}
		// If the same request is registered twice, the first stored value is kept.
		reqMap.putIfAbsent(req, duration);
	}

	static void removeRequest(Request req) {
		reqMap.remove(req);
	}
	
	private static ConcurrentHashMap<String, Value> sendLongRunningJobs(){
		ConcurrentHashMap<String, Value> eventLogsToBeAdded = new ConcurrentHashMap<String, Value>();
		Long duration, currentCpuTime;
		String stackTrace;
		ArrayList<String> element;
		Long currentTime = System.currentTimeMillis();
		// The ConcurrentHashMap key view tolerates the removal inside this loop without throwing
		// ConcurrentModificationException.
		for (Request req : reqMap.keySet()) {
			// This is wall-clock time since the request started, not CPU time.
			duration = currentTime - req.getStartTime();
			if(req.getISCompleted() == 0){
				//Job is already completed, so remove this request from reqMap
				reqMap.remove(req);
				continue;
			}
			if (duration > Configuration.getTEConf(req.getCustomString()).getDurationThreshold()) {
				stackTrace = Request.convertArrayToString(req.currentThread.getStackTrace());
				// Thread CPU time is read in nanoseconds, converted to milliseconds, and reduced
				// by the CPU reading stored on the request when it began.
				currentCpuTime = TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(req.getThreadID())) - req.getInitialCpuTime();
				element = new ArrayList<>();
				element.add(req.getCustomFieldID() + "");
				element.add(req.getURL());
				element.add(req.getUserid() + ""); 
				element.add(new Date(req.getCustomField2()) + "");
				element.add(new Date(req.getStartTime()) + "");
				element.add(getDuration(duration));
				element.add(currentCpuTime+"");
				element.add(stackTrace);
				
				// Rows are grouped under the pool name, and each pool's Value is created the first
				// time that pool gets a row.
				Value val = eventLogsToBeAdded.get(req.getCustomString());
				if(val == null){
					val = new Value();
					eventLogsToBeAdded.put(req.getCustomString(), val);
				}
				val.addToEventLogs(element);
			}

		}
	
		
		return eventLogsToBeAdded;
	}
	
	/**
	 * Converts the given duration in milliseconds into appropriate time units(sec,min,hr,days)
	 */
	public static String getDuration(Long duration){
		//suf[] and arr[] will always be of equal length
		long arr[] = {1000, 1000*60, 1000*60*60, 1000*60*60*24};
		String suf[] = {"sec", "min", "hr", "days"};
		String returnString = "";
		int count = 3;
		Long quotient;
		// Units are tried from days down to seconds, keeping the remainder each time. For
		// 3,723,000 ms the result is " 1 hr 2 min 3 sec", with a leading space. Any leftover under
		// one second is dropped, and input below 1000 returns an empty string.
		for(;count > -1;count--){
			if(duration >= arr[count]){
				quotient = duration%arr[count];
				duration = duration/arr[count];
				returnString = returnString + " " + duration + " " + suf[count];
				duration = quotient;
			}
		}
		return returnString;
	}
	
	public static class TELongRunningRequests{
		private Set<TERequest> requestSet;
		private int port;
		
		public TELongRunningRequests (Set<TERequest> set) {
			this.requestSet = set;
		}

		public Set<TERequest> getRequestSet() {
			return requestSet;
		}

		public void setRequestSet(Set<TERequest> tsSet) {
			this.requestSet = tsSet;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}
	}
	
	/**
	 * Collects the rows for one pool. The count always equals the size of eventLogs, because
	 * addToEventLogs updates both together.
	 */
	static class Value{
		private int numberOflongRunningJobs = 0;
		private ArrayList<ArrayList<String>> eventLogs = new ArrayList<>();
		
		Value(){}
		
		void addToEventLogs(ArrayList<String> eventLog){
			numberOflongRunningJobs++;
			eventLogs.add(eventLog);
		}
		
		int getNumberOflongRunningJobs(){
			return numberOflongRunningJobs;
		}
		
		ArrayList<ArrayList<String>> getEventLogs(){
			return eventLogs;
		}
	}
}
