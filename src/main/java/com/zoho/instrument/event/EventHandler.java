/*
 * Keeps the set of currently raised events and limits how often each event name can repeat, using
 * Configuration. add and clear put events on one queue, and a daemon thread drains it in order.
 * The thread writes each event as a record of code:value fields through RAFHandler, plus an
 * event-log file and a memory-map dump when the event asks for them. A timer runs every minute and
 * clears events whose last update is older than their configured clear time. deleteFiles
 * separately prunes old files in a directory by age and count.
 */
package com.zoho.instrument.event;

import com.zoho.instrument.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.RequestHolder;
import com.zoho.instrument.TSHandler;
import com.zoho.instrument.memorymapping.MemoryMapDS;
import com.zoho.instrument.memorymapping.RAFHandler;

import java.io.File;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventHandler
{
	private static Logger logger = Logger.getLogger(EventHandler.class.getName());
	/**
	 * Each active event is stored as its own key, so an incoming event finds the stored instance
	 * through equals. The stored instance is the one the timer updates and clears.
	 */
	private static ConcurrentHashMap<Event, Event> eventMap = new ConcurrentHashMap<>(); 
	/**
	 * Hand-off between callers of add and clear and the writer thread; the queue is unbounded, so
	 * adding never blocks.
	 */
	private static LinkedBlockingQueue<Event> eventWithLogs = new LinkedBlockingQueue<>();

	/**
	 * Numeric codes written before each value in a record, as "code:value".
	 */
	static final int TIME = 0;
	static final int EVENT_NAME = 1;
	static final int EVENT_STATUS = 2;
	static final int IS_SERVICE_EVENT = 3;
    static final int PART = 10;
	static final int PORT = 7;
	static final int COMMENT = 8;
	static final int SET_IP = 11;
	static final int CLEAR_EVENT_TIME_AFTER_RESTART = 15;
	static final int EVENT_VALUE = 16;
	static final int EVENT_THRESHOLD = 19;

	static{
		TimerTask task = new TimerTask() {
			public void run() {
				try{
					Set<Event> events = eventMap.keySet();
					// Current time floored to the minute, for example 12:34:56.789 becomes
					// 12:34:00.000 in epoch milliseconds.
					Long currentTime = (System.currentTimeMillis()/(1000*60))*1000*60;
					for(Event event: events)
					{
						Event e = eventMap.get(event);
						Long clearTime = Configuration.getEventClearTime(event.getEventName());
						// Names with no clear time are never cleared here. Example: last update at
						// minute 10, clear time 300000 and a check at minute 16 give 360000, which
						// is over the limit. The event is cleared with its time set to minute 11,
						// one minute after its last update.
						if(clearTime != null && currentTime - e.getLastUpdatedTime() > clearTime)
						{
							Long time = e.getLastUpdatedTime();
							e.setTime(time + 60000);
							e.setComment("");
							clear(e);
						}
					}
				} catch(Exception e) {
					logger.log(Level.SEVERE,"Exception while clearing events", e);
				}
			}
		};
		TSHandler.getTimer().schedule(task, 60000, 60000);

		Thread thread = new Thread(new Runnable() {
			@Override
            public void run()
			{
				try
				{
					// Eleven entries, as many as the fields written for each record below.
					int[] fieldSize = new int[]{22,44,50,237,5,27,4,8,22,22,22};
					RAFHandler rah = new RAFHandler("/tmp/mi_mm/event", "EventMap", "|", fieldSize, 475);

					// take blocks until an event arrives. A failure on one event is logged and the
					// loop moves on. A failure while creating the RAFHandler ends the thread, and
					// after that nothing drains the queue.
					while (true) {
						try
						{
							Event event = eventWithLogs.take();
							if(event.getEventLog() != null && event.getEventLog().size() > 0){
								String eventLogString = getEventLogString(event);
								addEventLogToFile(event, eventLogString);
								// Dropping the log after writing stops a later queuing of the same
								// object, such as its clear, from writing the log file again.
								event.setEventLog(null);
							}

							if(event.isMemMapNeeded()){
								RequestHolder.writeDataToFile("/tmp/mi_mm/" + MemoryMapDS.getPid() + "_" + event.getTime() + ".MemMap");
							}

							String[] fields = new String[]{TIME+":"+event.getTime(), EVENT_NAME+":"+event.getEventName(),
									PART+":"+getDataToWrite(event.getPart(), "0"), COMMENT +":"+event.getComment(), EVENT_STATUS +":"+event.getClearType(),
									SET_IP +":"+getDataToWrite(event.getIp(), ""), IS_SERVICE_EVENT +":"+event.getScope(), PORT +":"+getDataToWrite(InstrumentManager.getPort(), "0"),
									CLEAR_EVENT_TIME_AFTER_RESTART +":"+event.getClearTime(), EVENT_VALUE +":"+getDataToWrite(event.getEventVal(), "0"), EVENT_THRESHOLD +":"+getDataToWrite(event.getThreshold(), "0")};
							rah.write(fields);
						}
						catch (Exception e)
						{
							logger.log(Level.SEVERE,"Exception while writing to event log", e);
						}
					}
				}
				catch(Exception ex)
				{
					logger.log(Level.SEVERE,"Event File creation failed", ex);
				}
			}
		});

		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Returns false when the name has no event config, or when the stored occurrence is more
	 * recent than the repeat frequency allows. With no stored event the previous time counts as
	 * zero, so a first occurrence passes. Example: stored time 1000000, frequency 300000 and a new
	 * event at 1200000 give a gap of 200000, too soon. Nothing is queued, but the stored event's
	 * last update moves to 1200000, which delays its automatic clear.
	 */
	public static boolean add(Event event) {
		boolean hasEventConfig = Configuration.hasEventConfig(event.getEventName());
		if(!hasEventConfig) {
			return false;
		} 
		
		Event eventInMap = eventMap.get(event);
		Long time = 0L;
		if(eventInMap != null)
		{
			time = eventInMap.getTime();
			eventInMap.setLastUpdatedTime(event.getTime());
		}
		
		Long repeatFreq = Configuration.getEventRepeatFreq(event.getEventName());
		Long eventClearTime = Configuration.getEventClearTime(event.getEventName());
		boolean clearEventOnRestart = Configuration.getClearEventOnRestart(event.getEventName());
		
		// Clear type -1 marks a raised record. Its clear time is 0 when the event clears on
		// restart, otherwise the configured clear time, or -1 when none is set. The new event then
		// replaces the stored one.
		if(event.getTime() - time >= repeatFreq)
		{
			event.setLastUpdatedTime(event.getTime());
			event.setClearType(-1);
			eventClearTime = clearEventOnRestart ? 0 : (eventClearTime == null ? -1L : eventClearTime);
			event.setClearTime(eventClearTime);
			eventWithLogs.add(event);
			eventMap.put(event, event);
			return true;
		}
		return false;
	}
	
	static boolean clear(Event event) {
		// contains on ConcurrentHashMap tests values, and each value is its own key, so any equal
		// active event is found. An inactive event returns false, so clearing twice queues one
		// record.
		if(eventMap.contains(event))
		{
			event.setClearType(0);
			event.setClearTime(0L);
			eventWithLogs.add(event);
			eventMap.remove(event);
			return true;
		}
		return false;
	}

	private static String getEventLogString(Event event)
	{
		// Builds text such as {"header":[["a","b"],["c"]]}, quoting each column and separating
		// columns and rows with commas.
		StringBuilder builder = new StringBuilder("{\""+event.getEventLogHeader()+"\":[");
		ArrayList<ArrayList<String>> eventLog = event.getEventLog();

		for(int i = 0; i < eventLog.size(); i++)
		{
			builder.append("[");
			ArrayList<String> columns = eventLog.get(i);
			boolean isFirst = true;

			for(String column : columns)
			{
				if(! isFirst)
					builder.append(",");
				
				builder.append("\""+column+"\"");
				isFirst = false;
			}

			builder.append("]");
			if(i != eventLog.size() - 1)
				builder.append(",");
		}

		builder.append("]}");
		return builder.toString();
	}

	private static void addEventLogToFile(Event event, String eventLogString) throws Exception
	{
		// The name joins pid, event name, part, port and event time with underscores; a null part
		// or port becomes "0".
		File mmFile = new File("/tmp/mi_mm/"+MemoryMapDS.getPid()+"_"+event.getEventName()+"_"+getDataToWrite(event.getPart(),"0")+"_"+ getDataToWrite(InstrumentManager.getPort(), "0")+"_"+event.getTime()+".eventlog");

		File path = new File("/tmp/mi_mm/");
		if(!path.exists())
			path.mkdir();

		// Directory and file are readable by all users so that other processes can read the logs;
		// only the owner may write to them.
		path.setExecutable(true,false);
		path.setReadable(true,false);
		path.setWritable(false,false);
		path.setWritable(true);

		mmFile.createNewFile();
		mmFile.setReadable(true,false);
		mmFile.setWritable(false,false);
		mmFile.setWritable(true);
		
		RandomAccessFile file = new RandomAccessFile(mmFile,"rw");
		byte[] bytes = eventLogString.getBytes();
		// The length is set one byte past the text, which is encoded with the platform default
		// charset.
		file.setLength(bytes.length + 1L);
		try{
			file.write(bytes);
		} finally {
			if (file != null) {
				file.close();
			}
		}
	}
	
	/**
	 * Sorts matching files newest first and always keeps the first minNoFilesToRetain. Each later
	 * file is deleted if it is older than retentionPeriod or its index reaches
	 * maxNoOfFilesToRetain. Example: min 2, max 5 and seven files keep indexes 0 and 1; 2 to 4 go
	 * only if too old, and 5 and 6 always go. Errors are logged, not thrown.
	 */
	public static void deleteFiles(FileConf fileConf)
	{
		try 
		{
			long currentTime = System.currentTimeMillis();
			File directory = new File(fileConf.directoryName);
			if(! directory.exists()) {
				return;
			}
			
			FilenameFilter fileFilter = getFileFilter(fileConf.filePattern);
			File[] files = directory.listFiles(fileFilter);
			
			Arrays.sort(files, new Comparator<File>(){
				    public int compare(File f1, File f2)
				    {
				        return Long.compare(f2.lastModified(), f1.lastModified()); 
				    } 
			});
			
			for(int i = fileConf.minNoFilesToRetain; i < files.length; i++)
			{
				if(currentTime  - files[i].lastModified() > fileConf.retentionPeriod || i >= fileConf.maxNoOfFilesToRetain)
					files[i].delete();
			}
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Exception while deleting files", e);
		}
	}
	
	/**
	 * Accepts regular files whose names contain the pattern, ignoring case.
	 */
	private static FilenameFilter getFileFilter(String filePattern)
	{
		filePattern = filePattern.toLowerCase();
		final String finalFilePattern = filePattern;
		
		return new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return new File(dir, name).isFile() && name.toLowerCase().contains(finalFilePattern);
			}
		};
	}
	
	
	private static Object getDataToWrite(Object value, String defaultVal)
	{
		return value == null ? defaultVal : value;
	}
	
	public static class EventConfig
	{
		private String eventName;
		private Long clearEventTime; 
		private Long repeatFreq;
		private boolean clearOnRestart;
		
		
		public String getEventName() {
			return eventName;
		}
		public Long getClearEventTime() {
			return clearEventTime;
		}
		public Long getRepeatFreq() {
			return repeatFreq;
		}
		public boolean getClearOnRestart() {
			return clearOnRestart;
		}
		public EventConfig(String eventName, Long clearEventTime, Long repeatFreq, boolean clearOnRestart)
		{
			this.eventName = eventName;
			this.clearEventTime = clearEventTime;
			this.repeatFreq = repeatFreq;
			this.clearOnRestart = clearOnRestart;
		}
	}

	public static class EventListVO 
	{
		private Set<Event> events = new HashSet<>();
		private Integer port;

		public EventListVO(Set<Event> events)
		{
			this.events = events;
		}

		public void setPort(Integer port)
		{
			this.port= port;
		}

		public Set<Event> getEvents()
		{
			return events;
		}

		public Integer getPort()
		{
			return this.port;
		}

		/**
		 * Returns the same set as getEvents: the one passed to the constructor.
		 */
		public Set<Event> getSet()
		{
			return events;
		}

	}
	
	public static class FileConf {
		String directoryName;
		String filePattern;
		int minNoFilesToRetain;
		long retentionPeriod;
		int maxNoOfFilesToRetain;
		
		/**
		 * The maximum file count comes before the retention period here, unlike the field order.
		 */
		public FileConf(String directoryName, String filePattern, int minNoFilesToRetain, int maxNoOfFilesToRetain, long retentionPeriod)
		{
			this.directoryName = directoryName;
			this.filePattern = filePattern;
			this.minNoFilesToRetain = minNoFilesToRetain;
			this.retentionPeriod = retentionPeriod;
			this.maxNoOfFilesToRetain = maxNoOfFilesToRetain;
		}
		
	}

}
