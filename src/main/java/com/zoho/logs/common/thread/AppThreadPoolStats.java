/*
 * Keeps a process-wide registry of thread pools keyed by name and turns it into per-pool
 * statistics, either as a JSON array or as a list of ZLMap entries. Registration and both
 * snapshots synchronize on the class, so a pool cannot be added while a snapshot walks the map.
 * Each entry reads the executor's live counters at the moment the snapshot is taken.
 */
package com.zoho.logs.common.thread;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppThreadPoolStats {

  private static final Logger LOGGER = Logger.getLogger(AppThreadPoolStats.class.getName());

  /**
   * A plain HashMap guarded by the class lock, so snapshot order follows the hash and not the
   * order of registration.
   */
  private static final Map<String, ThreadPoolExecutor> POOL_NAME_VS_EXECUTORS = new HashMap<>();

  /**
   * A repeated name is logged at INFO and then overwrites the earlier executor, which drops out of
   * every later snapshot.
   */
  public static synchronized void addExecutor(String poolName, ThreadPoolExecutor exe) {
    if(POOL_NAME_VS_EXECUTORS.containsKey(poolName)) {
      LOGGER.log(Level.INFO, "Duplicate thread pool name - `{0}` while adding executor", poolName);
    }
    POOL_NAME_VS_EXECUTORS.put(poolName, exe);
  }

  /**
   * @return the poolNameVsExecutors
   */
  public static Map<String, ThreadPoolExecutor> getPoolNameVsExecutors() {
    // Returns a read-only view of the live map, not a copy, and this method does not take the
    // class lock.
    return Collections.unmodifiableMap(POOL_NAME_VS_EXECUTORS);
  }

  /**
   * Each pool becomes one object holding each raw number, plus the same value passed through
   * StringUtil.getFormattedValue under the key prefixed with an underscore.
   */
  public static synchronized JSONArray getStats() {
    JSONArray containerJson = new JSONArray();
    for (Map.Entry<String, ThreadPoolExecutor> e : POOL_NAME_VS_EXECUTORS.entrySet()) {
      ThreadPoolExecutor executor = e.getValue();
      JSONObject json = new JSONObject();
      json.put("NAME", e.getKey());
      json.put("CORE_SIZE", executor.getCorePoolSize());
      json.put("_CORE_SIZE", StringUtil.getFormattedValue(executor.getCorePoolSize()));
      json.put("ACTIVE_POOL_SIZE", executor.getActiveCount());
      json.put("_ACTIVE_POOL_SIZE", StringUtil.getFormattedValue(executor.getActiveCount()));
      json.put("CURRENT_POOL_SIZE", executor.getPoolSize());
      json.put("_CURRENT_POOL_SIZE", StringUtil.getFormattedValue(executor.getPoolSize()));
      json.put("LARGEST_POOL_SIZE", executor.getLargestPoolSize());
      json.put("_LARGEST_POOL_SIZE", StringUtil.getFormattedValue(executor.getLargestPoolSize()));
      json.put("MAX_POOL_SIZE", executor.getMaximumPoolSize());
      json.put("_MAX_POOL_SIZE", StringUtil.getFormattedValue(executor.getMaximumPoolSize()));
      json.put("CURRENT_QUEUE_SIZE", executor.getQueue().size());
      json.put("_CURRENT_QUEUE_SIZE", StringUtil.getFormattedValue(executor.getQueue().size()));
      json.put("REMAINING_QUEUE_SIZE", executor.getQueue().remainingCapacity());
      json.put("_REMAINING_QUEUE_SIZE", StringUtil.getFormattedValue(executor.getQueue().remainingCapacity()));
      json.put("IS_SCHEDULED_THREADPOOL_EXECUTOR", executor instanceof ScheduledThreadPoolExecutor);
      // MAXIMUM_QUEUE_SIZE appears only for AppThreadPoolExecutor pools, since only they record
      // the capacity they were built with, so readers must treat the key as optional.
      if (executor instanceof AppThreadPoolExecutor) {
        json.put("MAXIMUM_QUEUE_SIZE", ((AppThreadPoolExecutor) executor).getQueueSize());
        json.put("_MAXIMUM_QUEUE_SIZE", StringUtil.getFormattedValue(((AppThreadPoolExecutor) executor).getQueueSize()));
      }
      containerJson.put(json);
    }
    return containerJson;
  }
  
  /**
   * Holds the same fields as getStats, with lower-case keys and without the formatted copies.
   */
  public static synchronized List<ZLMap> getExecutorStatsZLMap() {
	  List<ZLMap> zlList = new ArrayList<>();
	  for (Map.Entry<String, ThreadPoolExecutor> e : POOL_NAME_VS_EXECUTORS.entrySet()) {
	      ThreadPoolExecutor executor = e.getValue();
	      ZLMap map = new ZLMap();
	      map.put("name", e.getKey());
	      map.put("core_size", executor.getCorePoolSize());
	      map.put("active_pool_size", executor.getActiveCount());
	      map.put("current_pool_size", executor.getPoolSize());
	      map.put("largest_pool_size", executor.getLargestPoolSize());
	      map.put("max_pool_size", executor.getMaximumPoolSize());
	      map.put("current_queue_size", executor.getQueue().size());
	      map.put("remaining_queue_size", executor.getQueue().remainingCapacity());
	      map.put("is_scheduled_threadpool_executor", executor instanceof ScheduledThreadPoolExecutor);
	      if (executor instanceof AppThreadPoolExecutor) {
	        map.put("maximum_queue_size", ((AppThreadPoolExecutor) executor).getQueueSize());
	      }
	      zlList.add(map);
	    }
	  return zlList;
  }
}
