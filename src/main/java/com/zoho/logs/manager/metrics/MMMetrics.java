/*
 * Counts events per org, service, log type, type and hour in one shared Caffeine loading cache of
 * LogCounter objects. markMeter builds a composite key and increments that key's counter.
 * getCurrentMMStats turns every key whose getDelta value is positive into a JSON object with a
 * count field, and resetMMStats calls commit on every counter. All state lives in the single
 * static cache, so the three methods work on the same counters from any thread.
 */
package com.zoho.logs.manager.metrics;

import com.zoho.logs.common.cache.CaffeineCacheManager;
import com.zoho.logs.common.date.StartEndTime;
import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.metrics.LogCounter;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.CacheLoader;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMMetrics 
{
  private static LoadingCache<MMMetricsNameWrapper, LogCounter> metricsCache;
  
  static
  {
    // The cache is keyed by the composite MMMetricsNameWrapper and is built with the values 2000
    // and 90 minutes. The loader below fills it on demand.
    metricsCache = CaffeineCacheManager.createCacheForCompositeKey(new CaffeineCacheManager.CacheName(MMMetrics.class, "MMMetricsCache"), 2000l, 90, TimeUnit.MINUTES, new MMMetricsCacheLoader());
  }
  
  private static class MMMetricsCacheLoader implements CacheLoader<MMMetricsNameWrapper, LogCounter> 
  {
    @Override
    public LogCounter load(MMMetricsNameWrapper key) 
    {
      // Each missing key gets a fresh counter, so markMeter can call get and then inc without
      // checking whether the key exists.
      return new LogCounter();
    }
  }
  
  private static final Logger LOGGER = Logger.getLogger(MMMetrics.class.getName());
  
  
  public static void markMeter(String orgId, String service, String logType, int type, long timeInMillis)
  {
    try 
    {
      // The timestamp goes through getHourStartTimeInMillisUTC before it joins the key, so calls
      // whose times map to the same value share one counter.
      MMMetricsNameWrapper key = new MMMetricsNameWrapper(orgId, service, logType, type, StartEndTime.getHourStartTimeInMillisUTC(timeInMillis));
      LogCounter lmc = metricsCache.get(key);
      lmc.inc();
    }
    catch (Exception e) 
    {
      // A failure is only logged, and the caller is not told that the event went uncounted.
      LOGGER.log(Level.SEVERE,"Exception while updating agent metrics", e);
    }
  }

  
  public static JSONArray getCurrentMMStats() 
  {
    ConcurrentMap<MMMetricsNameWrapper, LogCounter> map = metricsCache.asMap(); 
    Iterator<Map.Entry<MMMetricsNameWrapper, LogCounter>> itr = map.entrySet().iterator();
    JSONArray result = new JSONArray();
    
    while(itr.hasNext())
    {
      Map.Entry<MMMetricsNameWrapper, LogCounter> entry = itr.next();
      try 
      {
        // The key's toString must yield JSON object text; if it does not parse, that entry is
        // logged and skipped and the other entries are still reported.
        JSONObject value = new JSONObject(entry.getKey().toString());
        long count = entry.getValue().getDelta();
        value.put("count", count);
        // Keys whose delta is zero or below are left out of the result.
        if(count > 0)
        {
          result.put(value);
        }
      }
      catch (Exception e) 
      {
        LOGGER.log(Level.SEVERE,"Exception while getting agent metrics", e);
      }
    }
    return result;
  }
  
  public static void resetMMStats()
  {
    ConcurrentMap<MMMetricsNameWrapper, LogCounter> map = metricsCache.asMap(); 
    Iterator<Map.Entry<MMMetricsNameWrapper, LogCounter>> itr = map.entrySet().iterator();
    
    while(itr.hasNext())
    {
      Map.Entry<MMMetricsNameWrapper, LogCounter> entry = itr.next();
      try 
      {
        // Each counter is committed separately, so one failure is logged and the remaining
        // counters are still committed.
        entry.getValue().commit();
      }
      catch (Exception e) 
      {
        LOGGER.log(Level.SEVERE,"Exception while resetting agent metrics", e);
      }
    }
  }
}
