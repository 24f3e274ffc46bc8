/*
 * Tracks the sent-message rate for one log type. While the matching generated-message throttler is
 * engaged, it also chooses which source lines to drop. Each instance registers itself in a static
 * map by log type and ticks its rate on a fixed-delay schedule. It counts sent messages per class,
 * method and line in a loading cache. A second task runs every 5 seconds and alternates between
 * two jobs: letting that cache sample for one interval, and on the next interval moving the
 * busiest lines into dropMap until the excess over the threshold is covered. Keys placed in
 * valuesToBeUpdatedInDB are uploaded in batches through ThrottlingManager and then removed from
 * the set.
 */
package com.zoho.logs.logclient.v2.throttling;

import com.zoho.logs.common.cache.CaffeineCacheManager;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.CommonUtil;
import com.zoho.logs.logclient.v2.AgentScheduleManager;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.CacheLoader;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EWMASentThrottler extends EWMAThrottler {

	private static final Logger LOGGER = Logger.getLogger(EWMASentThrottler.class.getName());

	/**
	 * Holds the latest throttler built for each log type; the constructor overwrites any earlier
	 * entry for the same log type.
	 */
	public static Map<String, EWMASentThrottler> sentRateMap = new ConcurrentHashMap<>();

	/**
	 * Lines chosen for dropping, each stored with the rates and engage time recorded when it was
	 * chosen; populateDropMap fills it and updateThrottledLinesInfo reads it.
	 */
	public Map<ClassMethodNamesLineNo, DropMapInfo> dropMap;

	/**
	 * Per-line sample counters; the whole cache is cleared after each selection pass, so counts
	 * cover one sampling window.
	 */
	public LoadingCache<ClassMethodNamesLineNo, Counter> classMethodNameLineNoVsCounter;

	/**
	 * Length of one sampling window, 300000 ms. Line counts are divided by this window in minutes
	 * (5.0) to get per-minute rates, and the same value spaces the selection passes.
	 */
	private long intervalTime = 1000 * 60 * 5; // 5 minutes in millis

	private long lastRunTime = -1;

	/**
	 * Starts true, so the first pass above threshold selects lines from whatever the cache holds;
	 * throttleTopRateLines flips it on every pass above threshold.
	 */
	public AtomicBoolean isSampleMapNeedToBePopulated;

	/**
	 * When set, the drop-map task cancels its own future on its next run.
	 */
	public AtomicBoolean stopExecutorForDropMap;

	/**
	 * updateThrottledLinesInfo reads each key's dropMap entry, so a key belongs here only once its
	 * dropMap entry exists.
	 */
	public Set<ClassMethodNamesLineNo> valuesToBeUpdatedInDB;

	public boolean isThrottlerInitialized;

	ScheduledFuture<?> futureForSentLog = null;

	public ScheduledFuture<?> futureForDropMap = null;

	/**
	 * Supplies an empty Counter for any missing key, so a get on the loading cache returns a
	 * counter to increment rather than null.
	 */
	private static class EWMASentThrotterCacheLoader implements CacheLoader<ClassMethodNamesLineNo, Counter> {

		@Override
		public Counter load(ClassMethodNamesLineNo classMethodNameLineNo) {
			Counter lineCounter = new Counter();
			return lineCounter;
		}

	}

	/**
	 * Uses the five-minute smoothing constant, with the rate ticked every 5 seconds.
	 */
	public static EWMASentThrottler fiveMinuteEWMAThrottler(String logType) {
		return new EWMASentThrottler(M5_ALPHA, 5L, TimeUnit.SECONDS, logType);
	}

	public EWMASentThrottler(double alpha, long interval, TimeUnit intervalUnit, String logType) {
		super(alpha, interval, intervalUnit, logType);
		sentRateMap.put(logType, this);
		isSampleMapNeedToBePopulated = new AtomicBoolean(true);
		dropMap = new ConcurrentHashMap<>();

		stopExecutorForDropMap = new AtomicBoolean(false);

		valuesToBeUpdatedInDB = ConcurrentHashMap.newKeySet();

		classMethodNameLineNoVsCounter = CaffeineCacheManager.createCacheForCompositeKey(
				new CaffeineCacheManager.CacheName(EWMASentThrottler.class, "classNameMethodNameLinenoVsCounter"),
				AgentConfigManager.AGENT_CONFIG.getInt("throttling.cache.size"),
				new EWMASentThrotterCacheLoader());
		// The tick task is started only after the maps and the per-line cache exist;
		// isThrottlerInitialized is set last.
		scheduler(interval);
		LOGGER.log(Level.INFO, "EWMAThrottler for throttled message is created for logtype {0} ", logType);
		isThrottlerInitialized = true;
	}

	/**
	 * First run comes after one full interval, and later runs follow with the same fixed delay in
	 * seconds.
	 */
	public void scheduler(long interval) {
		futureForSentLog = AgentScheduleManager.scheduleWithFixedDelay(() -> {
			tick();
		}, interval, interval, TimeUnit.SECONDS);
	}

	/**
	 * Greedy selection. If the summed line rates exceed the excess of the sent rate over the
	 * threshold, the highest-rate line is moved to dropMap again and again until that excess is
	 * covered or no sampled lines remain. Example: counts 600, 300 and 100 give 120, 60 and 20 per
	 * minute. With a sent rate of 250 and a threshold of 100 the excess is 150. The 120 line is
	 * dropped (excess 30), then the 60 line (excess -30), and the loop stops.
	 */
	public void populateDropMap() {
		try {

			EWMALogThrottler logThrottler = EWMALogThrottler.getThrottler(logtype);
			EWMASentThrottler sentThrottler = getSentThrottler(logtype);

			double generatedMessageRate = logThrottler.rate(TimeUnit.MINUTES);
			double sentMessageRate = sentThrottler.rate(TimeUnit.MINUTES);

			// A copy lets the loop remove entries while the live cache keeps counting.
			Map<ClassMethodNamesLineNo, Counter> cacheSnapShot = new HashMap<>(
					sentThrottler.classMethodNameLineNoVsCounter.asMap());

			double totalRate = calulateTotalRate(cacheSnapShot);

			// The excess uses the current sent rate before the adjustment below, so the adjusted
			// value only ends up stored in each DropMapInfo.
			double diffRate = sentMessageRate - AgentConfigManager.getThresholdForThrottling(logtype);

			// When the sent throttler was updated more recently than the log throttler, its
			// previous rate is converted to per minute and used instead. If that value is under
			// the threshold, the current rate is kept.
			if (logThrottler.lastUpdatedTime < sentThrottler.lastUpdatedTime) {
				sentMessageRate = convertRate(TimeUnit.MINUTES, sentThrottler.previousRate);
				if (AgentConfigManager.getThresholdForThrottling(logtype) > sentMessageRate) {
					sentMessageRate = sentThrottler.rate(TimeUnit.MINUTES);
				}
			}
			// If the sampled lines together cannot cover the excess, nothing is dropped on this
			// pass.
			if (totalRate > diffRate) {
				LOGGER.log(Level.INFO, "ClassMethodNamesLineNo cache size - {0} for logtype - {1}",
						new Object[] {classMethodNameLineNoVsCounter.estimatedSize(), getLogType()});
				// Incremented after each chosen line, so entries from one pass get distinct engage
				// times in selection order.
				long lastEngagedTime = DateUtil.getCurrentTimeMillis();

				while (diffRate > 0.0 && cacheSnapShot.size() != 0) {

					double topRate = 0.0;
					ClassMethodNamesLineNo maxRateLine = null;

					for (Map.Entry<ClassMethodNamesLineNo, Counter> cacheEntry : cacheSnapShot.entrySet()) {

						double lineRate = cacheEntry.getValue().getCount() / (intervalTime / 1000.00 / 60.00);
						if (lineRate > topRate) {
							topRate = lineRate;
							maxRateLine = cacheEntry.getKey();
						}
					}

					if (maxRateLine != null) {
						// The chosen line leaves both the live cache and the snapshot, so the next
						// round finds the next-highest line.
						diffRate -= topRate;
						sentThrottler.dropMap.put(maxRateLine,
								sentThrottler.new DropMapInfo(null, lastEngagedTime++, false, topRate, sentMessageRate,
										generatedMessageRate));
						LOGGER.log(Level.INFO, "Throttling engaged for line {0} in class {1} for logtype {2}",
								new Object[] {maxRateLine.getLineNo(), maxRateLine.getClassName(), logtype});
						sentThrottler.classMethodNameLineNoVsCounter.invalidate(maxRateLine);
						cacheSnapShot.remove(maxRateLine);
					}
				}
				LOGGER.log(Level.INFO, "Messages to be dropped for logtype  {0} are {1}",
						new Object[] {logtype, sentThrottler.dropMap});

			} else {
				LOGGER.log(Level.INFO, "Messages are not dropped since total rate {0} is less than diff rate {1} for logtype {2}",
						new Object[] {totalRate, diffRate, logtype});
			}

		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while getting top line from cache "
					+ getSentThrottler(logtype).classMethodNameLineNoVsCounter + " for logtype -" + logtype + "logtype.",
					e);
		}
	}

	/**
	 * Every 5 seconds, while the log throttler is engaged and the stop flag is clear, uploads
	 * pending lines. Once intervalTime has passed since lastRunTime, it also runs a selection
	 * pass; otherwise the task cancels itself. Setting lastRunTime at start delays the first pass
	 * by about five minutes.
	 */
	protected void schedulerToFindTopRateLine() {
		lastRunTime = DateUtil.getCurrentTimeMillis();
		futureForDropMap = AgentScheduleManager.scheduleWithFixedDelay(() -> {
			LOGGER.log(Level.FINE, "Thread with id {0} is running for logtype {1}",
					new Object[] {Thread.currentThread().getId(), logtype});
			if (!stopExecutorForDropMap.get()  
					&& EWMALogThrottler.getThrottler(logtype).isThrottlingEngaged()) {
				updateThrottledLinesInfo();
				if (lastRunTime + intervalTime < DateUtil.getCurrentTimeMillis()) {
					throttleTopRateLines();
					lastRunTime = DateUtil.getCurrentTimeMillis(); //to throttle in fixedInterval
				}
			} else {
				futureForDropMap.cancel(true);
			}

		}, 5, 5, TimeUnit.SECONDS);
	}

	/**
	 * Above threshold, passes alternate. A pass with the flag set selects lines and clears the
	 * cache; the next pass sets the flag, so the following window gathers fresh samples. Below
	 * threshold, a pending sample is discarded and the flag cleared, so the next pass above
	 * threshold only starts sampling.
	 */
	private void throttleTopRateLines() {
		if (AgentConfigManager.getThresholdForThrottling(logtype) < rate(TimeUnit.MINUTES)) {
			if (isSampleMapNeedToBePopulated.get()) {
				isSampleMapNeedToBePopulated.set(false);
				populateDropMap();
				destroySampleMap();

			} else {
				isSampleMapNeedToBePopulated.set(true);
				LOGGER.log(Level.INFO, "Creating cache for sample for logtype {0}", new Object[] {logtype});
			}
		} else if (isSampleMapNeedToBePopulated.get()) {
			destroySampleMap();
			isSampleMapNeedToBePopulated.set(false);
		}
	}

	private void destroySampleMap() {
		classMethodNameLineNoVsCounter.invalidateAll();
		LOGGER.log(Level.INFO, "Cache Cleared for logType {0}", new Object[] {logtype});
	}

	/**
	 * Drains the pending set into one JSON array and sends it together with the highest sent and
	 * generated rates among those entries. The -1 starting values are replaced by any recorded
	 * rate, including 0. Nothing is sent when the set is empty.
	 */
	public void updateThrottledLinesInfo() {
		if (!valuesToBeUpdatedInDB.isEmpty()) {
			double generatedMaxRate = -1;
			double sentMaxRate = -1;
			JSONArray jsonArray = new JSONArray();
			for (Iterator<ClassMethodNamesLineNo> iterator = valuesToBeUpdatedInDB.iterator(); iterator.hasNext();) {
				ClassMethodNamesLineNo key = iterator.next();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("className", key.getClassName());
				jsonObject.put("lineNo", key.getLineNo());
				jsonObject.put("methodName", key.getMethodName());
				DropMapInfo dropMapInfo = dropMap.get(key);
				jsonObject.put("message", dropMapInfo.getSampleMessage());
				jsonObject.put("time", dropMapInfo.getLastengagedtime());
				if (sentMaxRate < dropMapInfo.getSentMessageRate()) {
					sentMaxRate = dropMapInfo.getSentMessageRate();
				}
				if (generatedMaxRate < dropMapInfo.getGeneratedMessageRate()) {
					generatedMaxRate = dropMapInfo.getGeneratedMessageRate();
				}
				jsonObject.put("lineRate", dropMapInfo.getLineRate());
				jsonArray.put(jsonObject);
				// Only keys the iterator visited are removed, so a key it did not reach stays for
				// the next call.
				iterator.remove();
			}
			ThrottlingManager.updateThrottlingHistory(jsonArray, CommonUtil.getHostIpAddress(),
					CommonUtil.getHostAccount(), getLogType(), true, sentMaxRate, generatedMaxRate);
		}
	}

	public static EWMASentThrottler getSentThrottler(String logType) {
		return sentRateMap.get(logType);
	}

	/**
	 * Multiplies by the nanoseconds in one unit; MINUTES gives a factor of 60,000,000,000.
	 */
	public static double convertRate(TimeUnit rateUnit, double convertrate) {
		double rate = convertrate * rateUnit.toNanos(1);
		return rate;
	}

	/**
	 * Sums each sampled line's count divided by the window in minutes (5.0); an empty snapshot
	 * gives 0.
	 */
	private double calulateTotalRate(Map<ClassMethodNamesLineNo, Counter> cacheSnapShot) throws Exception {
		double totalRate = 0.0;
		for (Map.Entry<ClassMethodNamesLineNo, Counter> entry : cacheSnapShot.entrySet()) {
			double lineRate = entry.getValue().getCount() / (intervalTime / 1000.00 / 60.00);
			totalRate += lineRate;
		}
		return totalRate;
	}

	/**
	 * A non-static inner class, so instances are created through an owning throttler, as in
	 * sentThrottler.new DropMapInfo; populateDropMap creates them with a null sample message and
	 * isValuesPresent false.
	 */
	public class DropMapInfo {
		private String sampleMessage;
		private long lastengagedtime;
		public boolean isValuesPresent;
		public boolean isLoggerMarkedForThrottling = false;
		private double lineRate;
		private double sentRate;
		private double generatedRate;

		public DropMapInfo(String sampleMessage, long lastThrottlingEngagedTime, boolean isValuesPresent, double recordRate, double sentRate, double generatedRate) {
			this.sampleMessage = sampleMessage;
			this.setLastengagedtime(lastThrottlingEngagedTime);
			this.isValuesPresent = isValuesPresent;
			this.lineRate = recordRate;
			this.sentRate = sentRate;
			this.generatedRate = generatedRate;
		}

		public double getGeneratedMessageRate() {
			return generatedRate;
		}

		public void setGeneratedMessageRate(double generatedRate) {
			this.generatedRate = generatedRate;
		}

		public String getSampleMessage() {
			return sampleMessage;
		}

		public void setSampleMessage(String sampleMessage) {
			this.sampleMessage = sampleMessage;
		}

		public long getLastengagedtime() {
			return lastengagedtime;
		}

		public void setLastengagedtime(long lastengagedtime) {
			this.lastengagedtime = lastengagedtime;
		}

		public double getLineRate() {
			return lineRate;
		}

		public double getSentMessageRate() {
			return this.sentRate;
		}

		public void setSentMessageRate(double sentRate) {
			this.sentRate = sentRate;
		}
	}

}
