/*
 * Aggregates time-series samples into one-minute buckets, with one TSHandler for each
 * MetricHolderType. addParamValue rounds a sample's time down to its local minute and merges it
 * with an equal sample through the entry's policy. A shared daemon timer runs every minute and
 * drains, for each type, only the buckets whose minute has fully passed, then hands them to that
 * type's MetricHolder. The same timer deletes event files every 30 minutes, and initialize adds
 * the management metrics task. asMap and getObject convert a sample to and from a map keyed by
 * integer codes.
 */
package com.zoho.instrument;

import com.zoho.instrument.event.EventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TSHandler{
	private static Logger logger = Logger.getLogger(TSHandler.class.getName());
	private static ConcurrentHashMap<MetricHolder.MetricHolderType, TSHandler> metricMap = new ConcurrentHashMap<>();
	/**
	 * When an equal sample arrives, the first ParamVO stored for that key takes it in, so the key
	 * and the value are the same object.
	 */
	private ConcurrentHashMap<ParamVO, ParamVO> tsMap = new ConcurrentHashMap<ParamVO, ParamVO> ();
	private static MetricHolder packetLossHolder = new MetricHolder(MetricHolder.MetricHolderType.PACKETLOSS);

	/**
	 * This daemon timer does not keep the JVM running, and all tasks here share its single thread,
	 * so a slow task delays the others.
	 */
	private static Timer timer = new Timer(true);
	
	static{
		TimerTask task = new TimerTask(){
			@Override
			public void run(){
				for(MetricHolder.MetricHolderType holderType : metricMap.keySet()){
					TSHandler handler = metricMap.get(holderType);
					Set<ParamVO> set = handler.getSet();
					// An empty drain sends nothing, which avoids calls to the holder with no data.
					if(!set.isEmpty()){
						TSDataContent content = new TSDataContent(set);
						try {
							MetricHolder holder = MetricHolder.getHolder(holderType);
							if(holder != null){
								holder.addMetrics(content);
							}
						} catch (Exception e) {
							// Catching here keeps the shared timer alive for the next run and for
							// the other tasks.
							logger.log(Level.SEVERE, "Exception while sending TimeSeries metrics. MetricHolderType:"+holderType+":"+e);
						}
					}
				}
			}
		};
		// To run the task for every 1min
		timer.schedule(task, 0, 60*1000L);  

		// Each entry names a directory and a name, and the three numbers are passed unchanged to
		// EventHandler.deleteFiles.
		List<EventHandler.FileConf> fileConfs = new ArrayList<>();
		fileConfs.add( new EventHandler.FileConf("/tmp/mi_mm/", "EventMap", 3, 25, 43200000L));
		fileConfs.add( new EventHandler.FileConf("/dev/shm/mi_mm/", "MemMap", 3, 25, 43200000L));
		fileConfs.add( new EventHandler.FileConf("/tmp/mi_mm/", "eventlog", 3, 25, 43200000L));
		fileConfs.add( new EventHandler.FileConf("/tmp/mi_mm/event", "EventMap", 3, 25, 43200000L));

		TimerTask deleteFileTask = new TimerTask(){
			@Override
			public void run() {
				try {
					// One failing conf ends this run's loop, so the confs after it wait until the
					// next run.
					for(EventHandler.FileConf fileConf : fileConfs){
						EventHandler.deleteFiles(fileConf);
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while deleting files", e);
				}
			}
		};
		// The first cleanup runs 2 minutes after class load, then every 30 minutes.
		timer.schedule(deleteFileTask, 2 * 60 * 1000L, 30 * 60 * 1000L);  //delete file event for every 30 mins
	}
	/**
	 * Schedules the management metrics task with the configured poll interval (5000 ms when not set).
	 */
	
	static void initialize(){
	   
		// A configured value of zero counts as not set. Each call to initialize schedules another
		// ManagementMetrics task, so repeated calls run it more than once.
		long period = Configuration.getFromConstantMap(Configuration.Constants.TOMCAT_METRIC_POLL_INTERVAL) == 0 ? 5000 : Configuration.getFromConstantMap(Configuration.Constants.TOMCAT_METRIC_POLL_INTERVAL);
		
		timer.schedule(new ManagementMetrics(), 60*1000L, period); 


	
	}
	
	/**
	 * Returns the time of last round off minute from the current time
	 */
	private static long getLastRoundOffMinute(){
		// Adding the zone offset before truncating and subtracting it afterwards aligns the
		// rounding to the local clock. With offset 0, a time of 125,500 ms gives 120,000.
		int offset;
		long time = System.currentTimeMillis();
		offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		time = ((time + offset)/(60*1000)) * (60 * 1000) - offset;
		return time;
	}
	
	/**
	 * Get the delay time for timer task to run.
	 */
	private static long getDelayTime(){
		// This gives the time left until 65 s past the last minute boundary, which is 5 s into the
		// next minute. At 20 s past a boundary the result is 45,000 ms.
		return getLastRoundOffMinute() + 65 * 1000 - System.currentTimeMillis();
	}
	
	private TSHandler(){
	}

	/**
	 * putIfAbsent makes concurrent first callers share one instance, and the losing caller's new
	 * instance is discarded.
	 */
	static TSHandler getInstance(MetricHolder.MetricHolderType type){
		TSHandler handler = metricMap.get(type);
		if(handler != null){
			return handler;
		}
		TSHandler newHandler = new TSHandler();
		handler = metricMap.putIfAbsent(type, newHandler);
		if(handler != null){
			return handler;
		}
		return newHandler;
	}

	private Set<ParamVO> getSet(){
		Set<ParamVO> set = new HashSet<ParamVO>();
		for(ParamVO vo : tsMap.keySet()){
			// Buckets of the current minute are still filling and stay in place. At 10:05:30 the
			// 10:04 bucket is drained and the 10:05 bucket is kept.
			if(vo.getTime() >= getLastRoundOffMinute()){
				continue;
			}
			set.add(tsMap.remove(vo));
		}
		return set;
	}

	
	//To add the paramValue object into map
	void addParamValue(ParamVO vo){
		long time = vo.getTime();
		int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		// This uses the same local-minute rounding as getLastRoundOffMinute, so a sample at
		// 10:04:59.900 lands in the 10:04 bucket. The caller's object is changed in place.
		time = ((time + offset)/(60*1000)) * (60 * 1000) - offset;
		vo.setTime(time); // To round off the milliseconds in the added TS time
		// compute is atomic per key on ConcurrentHashMap, so concurrent samples for one bucket
		// merge without loss. The incoming object is dropped once a matching entry exists.
		tsMap.compute(vo, (key, vo1) -> {
			if(vo1 == null){
				return vo;
			}
			// The stored entry's policy decides the merge: MAX and MIN keep the larger or smaller
			// value, and any other policy passes the value and count to addValue.
			if(vo1.policy == ParamVO.Policy.MAX) {
				vo1.maxOfValue(vo.getValue());
			}
			else if(vo1.policy == ParamVO.Policy.MIN) {
				vo1.minOfValue(vo.getValue());
			}
			else {
				vo1.addValue(vo.getValue(), vo.getCount());
			}
			return vo1;
		});
	}

	/**
	 * The keys are the TimeSeriesMarshallerUtil codes, and getObject reads back the same codes.
	 */
	public static Map<Integer, Object> asMap(ParamVO vo){
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		map.put(TimeSeriesMarshallerUtil.MODULE_NAME, vo.getModuleName());
		map.put(TimeSeriesMarshallerUtil.PARAM_NAME, vo.getParam());
		map.put(TimeSeriesMarshallerUtil.ENTITY, vo.getEntity());
		map.put(TimeSeriesMarshallerUtil.CATEGORY, vo.getCategory());
		map.put(TimeSeriesMarshallerUtil.TIME, vo.getTime());
		map.put(TimeSeriesMarshallerUtil.VALUE, vo.getValue());
		map.put(TimeSeriesMarshallerUtil.COUNT, vo.getCount());
		map.put(TimeSeriesMarshallerUtil.POLICY, vo.getPolicy());
		map.put(TimeSeriesMarshallerUtil.ADDINSERVICESUMMARY, vo.getAddInServiceSummary());
		map.put(TimeSeriesMarshallerUtil.SCOPE, vo.getScope());
		return map;
	}
	
	/**
	 * Each field is read through toString, so strings and boxed numbers both work. A missing key
	 * gives null, 0 or false, and unparsable numeric text throws NumberFormatException.
	 */
	public static ParamVO getObject(Map map) throws Exception {
    	ParamVO vo = new ParamVO(
				map.get(TimeSeriesMarshallerUtil.MODULE_NAME) == null ? null : map.get(TimeSeriesMarshallerUtil.MODULE_NAME).toString(),
				map.get(TimeSeriesMarshallerUtil.PARAM_NAME) == null ? null : map.get(TimeSeriesMarshallerUtil.PARAM_NAME).toString(),
				map.get(TimeSeriesMarshallerUtil.ENTITY) == null ? null : map.get(TimeSeriesMarshallerUtil.ENTITY).toString(),
				map.get(TimeSeriesMarshallerUtil.CATEGORY) == null ? null : map.get(TimeSeriesMarshallerUtil.CATEGORY).toString(),
				map.get(TimeSeriesMarshallerUtil.TIME) == null ? 0 : Long.valueOf(map.get(TimeSeriesMarshallerUtil.TIME).toString()),
				map.get(TimeSeriesMarshallerUtil.VALUE) == null ? 0 : Double.valueOf(map.get(TimeSeriesMarshallerUtil.VALUE).toString())
				);
		vo.setCount(map.get(TimeSeriesMarshallerUtil.COUNT) == null ? 0 : Integer.valueOf(map.get(TimeSeriesMarshallerUtil.COUNT).toString()));
		vo.setPolicy(map.get(TimeSeriesMarshallerUtil.POLICY) == null ? 0 : Integer.valueOf(map.get(TimeSeriesMarshallerUtil.POLICY).toString()));
		// Boolean.valueOf never throws, and any text other than "true" in any letter case becomes
		// false.
		vo.setAddInServiceSummary(map.get(TimeSeriesMarshallerUtil.ADDINSERVICESUMMARY) == null ? false : Boolean.valueOf(map.get(TimeSeriesMarshallerUtil.ADDINSERVICESUMMARY).toString()));
		vo.setScope(map.get(TimeSeriesMarshallerUtil.SCOPE) == null ? 0 : Integer.valueOf(map.get(TimeSeriesMarshallerUtil.SCOPE).toString()));
        return vo;
    }
	
	/**
	 * These codes are the keys in both directions of the conversion, so they must stay distinct
	 * and unchanged.
	 */
	static class TimeSeriesMarshallerUtil {
		
		private static final Integer MODULE_NAME = 1;
		private static final Integer PARAM_NAME = 2;
		private static final Integer ENTITY = 3;
		private static final Integer CATEGORY = 4;
		private static final Integer TIME = 5;
		private static final Integer VALUE = 6;
		private static final Integer COUNT = 7;
		private static final Integer POLICY = 8;
		private static final Integer ADDINSERVICESUMMARY = 9;
		private static final Integer SCOPE = 10;
	}
	
	/**
	 * TimeSeries data from the application and the port number is collected and stored in a POJO class
	 */
	
	public static class TSDataContent{
		private Set<ParamVO> tsSet;
		/**
		 * port stays 0 unless setPort is called.
		 */
		private int port;
		
		public TSDataContent (Set<ParamVO> set) {
			this.tsSet = set;
		}
		
		public Set<ParamVO> getTsSet() {
			return tsSet;
		}
		public void setTsSet(Set<ParamVO> tsSet) {
			this.tsSet = tsSet;
		}
		public int getPort() {
			return port;
		}
		public void setPort(int port) {
			this.port = port;
		}
	} 
	
	/**
	 * This exposes the shared daemon timer so other code can schedule on the same thread.
	 */
	public static Timer getTimer() {
		return timer;
	}
	
}
