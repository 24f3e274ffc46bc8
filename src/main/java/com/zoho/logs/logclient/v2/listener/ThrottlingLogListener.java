/*
 * Decides for each record of the "application" and "javaapplication" log types whether it is
 * throttled. onMessage calls isThresholdReached, which marks the log type's EWMA rate throttler.
 * Only when that throttler reports throttling engaged does it check the sent throttler's drop map,
 * keyed by class, method and line number. A listed line is let through once with a
 * "marked_for_throttling" tag and throttled after that. Records from loggers whose level was
 * recently changed are exempt, using a static revert-time cache shared by all instances and
 * refreshed by processNotification. Thread-local flags tag the first record let through after
 * throttled ones in the same thread.
 */
package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.common.cache.CaffeineCacheManager;
import com.zoho.logs.common.date.DateUtil;
import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.common.util.containers.MutableTuple;
import com.zoho.logs.logclient.LogClientThreadLocal;
import com.zoho.logs.logclient.util.logging.LoggerUtil;
import com.zoho.logs.logclient.v2.config.AgentConfigManager;
import com.zoho.logs.logclient.v2.config.AgentDynamicConfig;
import com.zoho.logs.logclient.v2.json.Util;
import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;
import com.zoho.logs.logclient.v2.local.LocalLoggingManager;
import com.zoho.logs.logclient.v2.loglevel.LogLevelModificationInfo;
import com.zoho.logs.logclient.v2.loglevel.LogLevelModificationListener;
import com.zoho.logs.logclient.v2.loglevel.LoggingFrameWork;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.logclient.v2.throttling.ClassMethodNamesLineNo;
import com.zoho.logs.logclient.v2.throttling.EWMALogThrottler;
import com.zoho.logs.logclient.v2.throttling.EWMASentThrottler;
import com.zoho.logs.logclient.v2.throttling.TopMessageCounterManager;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;
import com.zoho.logs.shaded.com.github.benmanes.caffeine.cache.Cache;
import com.zoho.logs.shaded.com.google.common.collect.HashBasedTable;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ThrottlingLogListener extends LogListenerInternal {

    private static final Logger LOGGER = Logger.getLogger(ThrottlingLogListener.class.getName());
    /**
     * Keys read from each record's ZLMap; class, method and either message or throwable must all
     * be present before per-line throttling applies.
     */
    private static final String METHOD = "method";
    private static final String THROWABLE = "throwable";
    private static final String LINE_NO = "line_no";
    private static final String MESSAGE = "message";
    private static final String CLASS_NAME = "class_name";
    private static final String LOGGER_NAME = "logger_name";
    /**
     * Counter tagged with this listener's id key; onMessage increments it once for each record it
     * reports as throttled.
     */
    private Counter throttledLogCounter;
    /**
     * Shared by every instance: maps a logger name to the epoch-millis time until which that
     * logger is exempt from throttling, with -1 meaning no level change was found; the cache is
     * created with a 25-minute expiry.
     */
    private static Cache<String,Long> throttledLogsVsRevertTimeCache = CaffeineCacheManager.createCacheForStringKey(new CaffeineCacheManager.CacheName(ThrottlingLogListener.class, "ThrottledAndLogLevelChangedCache"),25, TimeUnit.MINUTES);


    public ThrottlingLogListener(ProjectServiceLogTypeNames idKey)
    {
        super(idKey);
        throttledLogCounter = AgentMetricsRegistry.getOrAddCounter("MessageDrop","Throttling","count",Collections.singletonMap("id", idKey),false);
        //Create the throttler for this log type if none exists yet
        if(EWMALogThrottler.getThrottler(idKey.logTypeName) == null)
        {
            // isThrottlingEngaged dereferences getThrottler(logType) without a null check and
            // relies on this registration; a missing throttler would raise an exception that
            // isThresholdReached swallows, so the record is not throttled.
            EWMALogThrottler.fiveMinuteEWMAThrottler(idKey.logTypeName);
        }
    }

    @Override
    public boolean onMessage(ProjectServiceLogTypeNames idKey, ZLMap logRecord)
    {
        // False for every other log type and whenever the throttling check throws.
        boolean isThresholdReached = this.isThresholdReached(idKey.logTypeName,logRecord);
        if(isThresholdReached)
        {
            try
            {
                // inc runs after the optional local write, so if the config lookup or logLocally
                // throws, the drop is not counted, yet the record is still reported as throttled.
                if (AgentConfigManager.AGENT_CONFIG.getBoolean("throttled.logs.local.logging"))
                {
                    LocalLoggingManager.logLocally("ThrottledLogs", idKey, logRecord);
                }
                throttledLogCounter.inc();
            }
            catch (Exception e)
            {
                LoggerUtil.logPerMinute(LOGGER, Level.INFO, "Exception while writing throttled log messsages" + e, "Throttling Logs Exception" + idKey.toString());
            }
        }
        return isThresholdReached;

    }

    @Override
    public String onShorten(ProjectServiceLogTypeNames idKey, ZLMap log)
    {
        return null;
    }

    @Override
    public int order() {
        // Fixed ordering value of -1000, against 1000 for MetricsLogListener.
        return -1000;
    }

    /**
     * Feeds the top-message counters: looks up the counter for the record's class, method and line
     * (0 when absent), increments it and keeps the message text as the sample. Records without a
     * message are skipped here even if they carry a throwable. Any failure, such as a null lookup
     * result, is logged and ignored.
     */
    private void incrementMessageCountForLog(String logType,ZLMap logRecord)
    {
        try
        {
            if(TopMessageCounterManager.getLogsCache(logType) != null)
            {

                final Object className = logRecord.get(CLASS_NAME);
                final Object methodName = logRecord.get(METHOD);
                final Object logMessage = logRecord.get(MESSAGE);

                if(className != null && methodName != null && logMessage != null )
                {
                    final int lineNo = getOrDefaultLineNo(logRecord,0);

                    MutableTuple<Counter, String> counterVsSampleMessage = TopMessageCounterManager.getLogsCache(logType).get(new ClassMethodNamesLineNo((String)className,(String)methodName,lineNo));

                    counterVsSampleMessage.getT1().inc();
                    // Overwrites the sample, so only the latest message text for this key is kept.
                    counterVsSampleMessage.setT2(String.valueOf(logMessage));
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING,"Exception in incrementing message count",e);
        }
    }

    private boolean isThresholdReachedForLine(String logType,ZLMap message)
    {

        // line_no is optional. For example, {class_name:"A", method:"run", throwable:"..."} with
        // no line_no qualifies, with key (A, run, 0).
        boolean isClassMethodNameLineNoPresent = message.contains(CLASS_NAME) && message.contains(METHOD) && (message.contains(MESSAGE) || message.contains(THROWABLE));
        if(isClassMethodNameLineNoPresent)
        {
            try
            {
                EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(logType);
                // Before the sent throttler is initialized, no line is ever throttled.
                if(sentThrottler != null && sentThrottler.isThrottlerInitialized )
                {
                    final String className = (String)message.get(CLASS_NAME);
                    // getOrDefaultLineNo casts to int, so a line_no that is not an Integer throws
                    // here; the catch below then makes the result false.
                    final int lineNo = getOrDefaultLineNo(message,0);
                    final String method = (String)message.get(METHOD);
                    final ClassMethodNamesLineNo key = new ClassMethodNamesLineNo(className,method,lineNo);
                    if(sentThrottler.dropMap.containsKey(key))
                    {
                        return populateDropMapInfoOrThrottleLogs(logType, message, sentThrottler, key);
                    }
                    else
                    {
                        // Lines not in the drop map are only counted, and only while sampling is
                        // switched on.
                        if(sentThrottler.isSampleMapNeedToBePopulated.get() && sentThrottler.classMethodNameLineNoVsCounter != null)
                        {
                            final Counter lineLogThrottler = sentThrottler.classMethodNameLineNoVsCounter.get(new ClassMethodNamesLineNo(className,method,lineNo));
                            lineLogThrottler.inc();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.log(Level.WARNING,"Unable to get throttler values",e);
            }
        }
        // Reached when fields are missing, the sent throttler is absent or uninitialized, the key
        // is not in the drop map, or an exception occurred.
        return false;

    }

    /**
     * Two steps per drop-map key. The first hit while isLoggerMarkedForThrottling is false sets
     * the flag, tags the record and returns false. Every later hit returns true. Example: three
     * records from the same listed line give false, true, true. Records whose logger is exempt
     * under isLogLevelChangedForParticularLogger always get false.
     */
    private boolean populateDropMapInfoOrThrottleLogs(String logType, ZLMap message, EWMASentThrottler sentThrottler, ClassMethodNamesLineNo key)
    {
        boolean isOptional = message.contains(LOGGER_NAME) && isLogLevelChangedForParticularLogger((String) message.get(LOGGER_NAME));
        if (!isOptional)
        {
            final EWMASentThrottler.DropMapInfo dropMapInfo = sentThrottler.dropMap.get(key);
            if (dropMapInfo.isLoggerMarkedForThrottling)
            {
                // isValuesPresent makes this run once per key: the info log, a sample cut to 255
                // characters, and a single entry in valuesToBeUpdatedInDB.
                if (!dropMapInfo.isValuesPresent)
                {
                    LOGGER.log(Level.INFO, "Message {0} is throttled for logtype {1}. Messages with class {2} and lineno {3} will be throttled until incoming rate is reduced.", new Object[]{message, logType, key.getClassName(), key.getLineNo()});
                    final String logMessage = getMessageOrThrowable(message);
                    dropMapInfo.setSampleMessage(StringUtil.getFirstNCharacters(logMessage, 255));
                    dropMapInfo.isValuesPresent = true;

                    //First time message for ID
                    sentThrottler.valuesToBeUpdatedInDB.add(key);

                }
                return true;
            }
            else
            {
                dropMapInfo.isLoggerMarkedForThrottling = true;
                Util.appendTagToMessage(message, "marked_for_throttling");
            }
        }
        return false;
    }

    /**
     * Message takes precedence over throwable; either must be a String, or the cast throws.
     */
    private String getMessageOrThrowable(ZLMap message)
    {
        final Object logMessage = message.get(MESSAGE);
        if (logMessage != null)
        {
            return (String) logMessage;
        }
        else
        {
            return (String) message.get(THROWABLE);
        }
    }

    /**
     * Expects the value to be a boxed Integer; a missing key yields defaultVal.
     */
    private int getOrDefaultLineNo(ZLMap message,int defaultVal)
    {
        Object lineNo = message.get(LINE_NO);
        if(lineNo != null)
        {
            return (int) lineNo;
        }
        return defaultVal;
    }


    private boolean isThrottlingEngaged(String logType)
    {

        return EWMALogThrottler.getThrottler(logType).isThrottlingEngaged();
    }
    private boolean isThresholdReached(String logType,ZLMap message)
    {
        boolean isThresholdReached =false;

        try
        {
            // Only these two log types are ever throttled; all others return false without
            // touching any throttler.
            if (logType.equals("application") || logType.equals("javaapplication"))
            {
                if(TopMessageCounterManager.isCountEnabled(logType))
                {
                    incrementMessageCountForLog(logType,message);
                }

                // Every record is marked before the engaged check, so the rate includes records
                // that are later throttled.
                EWMALogThrottler.getThrottler(logType).mark();
                isThresholdReached = isThrottlingEngaged(logType);
                if(isThresholdReached)
                {
                    // Overall throttling being engaged is not enough; the record is dropped only
                    // if its own line is in the drop map.
                    isThresholdReached = isThresholdReachedForLine(logType,message);

                    EWMASentThrottler sentThrottler = EWMASentThrottler.getSentThrottler(logType);
                    if(sentThrottler!=null && !isThresholdReached)
                    {
                        // The sent throttler is marked only for records let through while
                        // throttling is engaged.
                        sentThrottler.mark();
                    }
                }

                if(isThresholdReached)
                {
                    // isMessageThrottledInThread is only set here and never cleared by this class,
                    // while the previous-message flag is cleared below.
                    LogClientThreadLocal.setIsPreviousMessageThrottled(true);
                    if(!LogClientThreadLocal.isMessageThrottledInThread())
                    {
                        LogClientThreadLocal.setMessageThrottledInThread(true);
                    }
                }
                else
                {
                    // Tags the first record let through after throttled ones. For example, with
                    // throttled, throttled, passed in one thread, the third record gets
                    // "throttled_in_thread" and the flag resets.
                    if(LogClientThreadLocal.isPreviousMessageThrottled())
                    {
                        Util.appendTagToMessage(message,"throttled_in_thread");
                        LogClientThreadLocal.setIsPreviousMessageThrottled(false);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Logged at FINE, so failures here are usually silent and leave the record
            // unthrottled.
            LOGGER.log(Level.FINE,"Unable to get throttler values",e);
        }
        return isThresholdReached;
    }

    /**
     * On a cache hit, returns whether the stored revert time is still in the future; a stored -1
     * therefore gives false. On a miss, it scans the level-modification table and caches the
     * result. The call that fills the cache returns true whenever any matching entry exists; later
     * calls compare the stored time with the clock.
     */
    private boolean isLogLevelChangedForParticularLogger(String loggerName)
    {
        final Long revertTimeOfLogger = throttledLogsVsRevertTimeCache.getIfPresent(loggerName);
        if(revertTimeOfLogger != null)
        {
            return revertTimeOfLogger > DateUtil.getCurrentTimeMillis();
        }
        else
        {
            Long maxExpireByInMillis = null;
            HashBasedTable<LoggingFrameWork, String,LogLevelModificationInfo> logLevelModificationInfoTable =  LogLevelModificationListener.getLogLevelModification();
            for(String loggerOrPackageNames : logLevelModificationInfoTable.columnKeySet())
            {
                // Plain prefix test: "com.a" matches "com.a.B" and also "com.ab".
                if(loggerName.startsWith(loggerOrPackageNames))
                {
                    for (LoggingFrameWork rowKey : logLevelModificationInfoTable.column(loggerOrPackageNames).keySet())
                    {
                        // Expiry is request time plus duration. Example: requested at 1,000 with
                        // expiresIn 600,000 gives 601,000; the largest value over all frameworks
                        // and matching prefixes wins.
                        final long expireByInMillis = logLevelModificationInfoTable.get(rowKey, loggerOrPackageNames).expiresIn + logLevelModificationInfoTable.get(rowKey, loggerOrPackageNames).getRequestedTime();

                        if (maxExpireByInMillis == null || maxExpireByInMillis < expireByInMillis)
                        {
                            maxExpireByInMillis = expireByInMillis;
                        }
                    }
                }
            }
            if(maxExpireByInMillis == null)
            {
                // The -1 marker stops repeated scans for this logger until the entry expires or
                // processNotification replaces it.
                throttledLogsVsRevertTimeCache.put(loggerName ,-1L);
                return false;
            }
            else
            {
                setRevertTimeOfThrottledLog(loggerName,maxExpireByInMillis);
                return true;
            }
        }
    }

    /**
     * Recomputes every cached logger's revert time from the agent's dynamic config, starting from
     * the cached value, so the computed maximum never falls below it before the 10-minute cap is
     * applied. Always returns true.
     */
    @Override
    protected boolean processNotification()
    {
        for (String throttledLog : throttledLogsVsRevertTimeCache.asMap().keySet())
        {
            final Long cachedExpireTime = throttledLogsVsRevertTimeCache.getIfPresent(throttledLog);
            // An entry can expire between taking the key snapshot and this lookup, so it is
            // skipped.
            if (cachedExpireTime == null)
            {
                continue;
            }
            long maxExpireTime = cachedExpireTime;
            if (AgentConfigManager.getAgentDynamicConfig().logLevelModification != null && AgentConfigManager.getAgentDynamicConfig().logLevelModification.size() > 0)
            {

                final Set<Map.Entry<String, Map<String, AgentDynamicConfig.ModificationInfo>>> logLevelModifications = AgentConfigManager.getAgentDynamicConfig().logLevelModification.entrySet();
                for (Map.Entry<String, Map<String, AgentDynamicConfig.ModificationInfo>> logLevelModification : logLevelModifications)
                {
                    final Set<Map.Entry<String, AgentDynamicConfig.ModificationInfo>> loggerNameAndModificationInfo = logLevelModification.getValue().entrySet();

                    for (Map.Entry<String, AgentDynamicConfig.ModificationInfo> entry : loggerNameAndModificationInfo)
                    {
                        final String logger = entry.getKey();
                        if(throttledLog.startsWith(logger))
                        {
                            AgentDynamicConfig.ModificationInfo modificationInfo = entry.getValue();
                            if (modificationInfo.expireTimeInMS + modificationInfo.logLevelModificationRequestedTime > maxExpireTime)
                            {
                                maxExpireTime = modificationInfo.expireTimeInMS + modificationInfo.logLevelModificationRequestedTime;
                            }
                        }
                    }
                }
            }
            setRevertTimeOfThrottledLog(throttledLog,maxExpireTime);
        }
        return true;
    }

    private void setRevertTimeOfThrottledLog(String throttledLog,long maxExpireTime)
    {
        // Caps the revert time at now plus 10 minutes. Example: with now at 1,000,000 and
        // maxExpireTime at 2,000,000, it stores 1,600,000. Smaller values, including -1, are
        // stored unchanged.
        throttledLogsVsRevertTimeCache.put(throttledLog , (( maxExpireTime > DateUtil.getCurrentTimeMillis() + 10* 60 * 1000 ) ? DateUtil.getCurrentTimeMillis() + 10 * 60 * 1000: maxExpireTime));
    }
}
