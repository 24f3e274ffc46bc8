/*
 * Keeps the agent's process-wide instrumentation settings in static fields: integer tuning
 * constants, per-request-type issue thresholds (held by one InstrumentThresholds instance),
 * per-queue job limits, HTTP ignore rules, DNS domain overrides and event timing configs. load
 * parses call configuration, then default thresholds, then the configuration file at the given
 * path. Only once that file has been read does isRequestEligibleToSend start judging requests.
 * isRequestEligibleToSend compares a finished request's issue params and call summary against
 * thresholds, records issues on the request, and bumps per-threshold ConfVO counters and per-type
 * RequestStats counters. addReqStats later drains and resets those counters into time-series
 * points.
 */
package com.zoho.instrument;

import com.zoho.instrument.event.EventHandler;
import com.zoho.instrument.transport.HandShake;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Configuration {
    /**
     * Keys for integer tuning values stored in constantsMap; a key with no entry reads as 0
     * through getFromConstantMap(Constants), or as the caller's default through the two-argument
     * overload.
     */
    public enum Constants {
        TRACE_LENGTH, CALL_DURATION, NO_OF_ROWS_ITERATED, SQL_CALL_DURATION, HAS_HTTP,
        CONNECTION_CALL_DURATION,
        QUEUE_SIZE, METRIC_GROUP_SIZE, METRIC_DATA_SIZE, MAX_METRIC_DATA_SIZE, INSTRUMENT_FOR_SCHEDULES,
        CPU_HOGGING_THRESHOLD_WEB, CPU_HOGGING_THRESHOLD_SCHEDULES,
        CPU_HOGGING_PERCENTAGE_FOR_SCHEDULES, CPU_HOGGING_PERCENTAGE_FOR_WEB,
        INNER_ARRAY_SIZE, OUTER_ARRAY_SIZE, MAX_PARAMS_PER_PACKET, IO_DATA_INTERVAL, STREAM_QUERY,
        ENABLE_MEM_MAP, TOMCAT_METRIC_POLL_INTERVAL, ENABLE_HISTOGRAM, TOMCAT_THREADS_USED_THRES,
        DISABLE_GCLISTENER, GC_DURATION_THRESHOLD, MEM_POOL_FREE_PERCENTAGE_THRESHOLD, YOUNG_TO_OLD_PERCENTAGE,
        ENABLE_DEV_DIFF, HANGED_THREAD_THRESHOLD, ENABLE_DEVVIEW,
        CAPTURE_REDIS_KEY,
        PAYLOAD_ENABLED, REQUEST_SAMPLE_SIZE, PAYLOAD_QUEUE_SIZE,
        CALL_TRACE_ENABLED, CALL_TRACE_FOR_DEV
    }

    /**
     * Written by both addInConstantsMap overloads and read by both getFromConstantMap overloads.
     */
    private static EnumMap<Constants, Integer> constantsMap = new EnumMap<Constants, Integer>(Constants.class);
    /**
     * One RequestStats per request type. addReqStats fetches the entry for every configured
     * request type and calls it directly, so a type must be registered here before that runs.
     */
    private static Map<Integer, RequestStats> reqStatsHolder = new HashMap<Integer, RequestStats>();
    /**
     * Queue name to job limits; getTEConf falls back to defaultTEConf for queues not registered
     * here.
     */
    private static Map<String, TEConf> threadPoolVsTEConf = new HashMap<String, TEConf>();
    /**
     * Event name to timing config, seeded by the static block and extended or replaced by
     * addEventConfig and addEventConfigIfAbsent.
     */
    private static Map<String, EventHandler.EventConfig> eventConfigMap = new HashMap<String, EventHandler.EventConfig>();
    /**
     * Set only when load finds and scans the configuration file. Until then,
     * isRequestEligibleToSend returns false, and load never short-circuits.
     */
    private static boolean isConfigurationLoaded = false;
    private static Logger logger = Logger.getLogger(Configuration.class.getName());
    /**
     * Response code to ignore list; null until setHttpIgnoreConf runs, in which case
     * shouldUrlBeIgnored ignores nothing.
     */
    private static Map<Integer, ArrayList<String>> responseCodeVsIndex;
    /**
     * Shared store behind every threshold lookup and override in this class.
     */
    private static InstrumentThresholds instrumentThresholds = new InstrumentThresholds();
    /**
     * Trace parameter names, filled once in the static block.
     */
    static Set<String> traceParams = new HashSet<>();
    /**
     * Param id to trace param id, filled once in the static block.
     */
    static Map<Integer, Integer> paramIdVsTraceParamId = new HashMap<>();
    /**
     * Stays null until overrideDNSDomains receives a non-empty map; getDNSDomains hands out this
     * reference as is.
     */
    private static Map<String, Set<String>> lastSubDomainVsRemainingDomain = null;

    /**
     * Param id looked up on each CallConf during the call-summary pass of isRequestEligibleToSend;
     * calls without it are not checked.
     */
    private static final int PARAM_ID_FOR_HITS = 101;
    /**
     * Call id excluded from the call-summary pass, alongside CALLTYPE_FOR_APPCALL and connection
     * calls.
     */
    private static final int CALLTYPE_FOR_REQUEST = 7;
    private static final int CALLTYPE_FOR_APPCALL = 0;
    /**
     * Fallback for unregistered queues: duration threshold 3,600,000 (60*60*1000) and job-count
     * threshold 0.
     */
    private static TEConf defaultTEConf = new TEConf(60 * 60 * 1000, 0);

    static {
        // Arguments follow addEventConfig's order: clear time, repeat frequency, clear-on-restart.
        // For example, LONG_RUNNING_GC gets 120,000 and 300,000. The map is empty when this runs,
        // so each putIfAbsent inserts.
        eventConfigMap.putIfAbsent("TOMCAT_THREADS_EXHAUSTED", new EventHandler.EventConfig("TOMCAT_THREADS_EXHAUSTED", 1 * 60 * 1000L, 5 * 60 * 1000L, true));
        eventConfigMap.putIfAbsent("LONG_RUNNING_GC", new EventHandler.EventConfig("LONG_RUNNING_GC", 2 * 60 * 1000L, 5 * 60 * 1000L, true));
        eventConfigMap.putIfAbsent("NO_SERVER_TO_RUN_TE_JOBS", new EventHandler.EventConfig("NO_SERVER_TO_RUN_TE_JOBS", 15 * 60 * 1000L, 15 * 60 * 1000L, false));
        eventConfigMap.putIfAbsent("TE_SERVER_UNASSIGNED_FOR_THREADPOOL", new EventHandler.EventConfig("TE_SERVER_UNASSIGNED_FOR_THREADPOOL", 15 * 60 * 1000L, 15 * 60 * 1000L, false));
        eventConfigMap.putIfAbsent("HANGED_THREADS", new EventHandler.EventConfig("HANGED_THREADS", 2 * 60 * 1000L, 60 * 60 * 1000L, true));
        eventConfigMap.putIfAbsent("TE_LONG_RUNNING_JOBS", new EventHandler.EventConfig("TE_LONG_RUNNING_JOBS", 2 * 60 * 1000L, 60 * 60 * 1000L, true));
        eventConfigMap.putIfAbsent("REDIS_NO_MANAGED_CONNECTIONS", new EventHandler.EventConfig("REDIS_NO_MANAGED_CONNECTIONS", 3 * 60 * 1000L, 10 * 60 * 1000L, true));

        traceParams.addAll(Arrays.asList("trace_max_rx", "trace_max_tx", "trace_max_duration", "trace_max_rows_iterated", "trace_memory_unbound_http"));
        paramIdVsTraceParamId.put(116, 31);
        paramIdVsTraceParamId.put(117, 32);
        paramIdVsTraceParamId.put(100, 33);
        paramIdVsTraceParamId.put(1, 34);
        paramIdVsTraceParamId.put(4, 35);
    }

    static CallThresholds[] getDefaultThresholdsByRequestType(int requestType) {
        return instrumentThresholds.getDefaultThresholdsByRequestType(requestType);
    }

    static CallThresholds getDefaultCallThresholds(int requestType, CallConf callConf) {
        return instrumentThresholds.getDefaultCallThresholds(requestType, callConf);
    }

    /**
     * Used by isRequestEligibleToSend both for request-level thresholds and for call-summary hit
     * thresholds. The URL lets an override apply to one endpoint only.
     */
    static Long getCustomThreshold(int reqType, short callType, String url, Integer paramID, long defaultThreshold) {
        return instrumentThresholds.getFinalThreshold(reqType, callType, url, paramID, defaultThreshold);
    }

    static Long getCustomTraceThreshold(int reqType, short callType, String url, Integer paramID) {
        return instrumentThresholds.getFinalTraceThreshold(reqType, callType, url, paramID);
    }

    /**
     * Does nothing when no request is current for the calling thread, as reported by
     * InstrumentManager.
     */
    static void markCurrentRequestToSend() {
        Request request = InstrumentManager.getCurrentRequest();
        if (request != null) {
            request.markedToSend = true;
        }
    }

    /**
     * Stores the set as the default configuration for this request type. It then swaps in a fresh
     * RequestStats, dropping any counts gathered so far for that type.
     */
    static void addInConfigurationMap(int request_type, Set<ConfVO> reqSet, boolean overrideConf) throws Exception {
        instrumentThresholds.addInDefaultConfigurationMap(request_type, reqSet);
        addToReqStatsHolder(request_type);
    }

    /**
     * Writes into the given IssueThresholds only when overriding or when the type is not yet
     * configured there. The stats entry is replaced either way.
     */
    static void addInConfigurationMap(int request_type, Set<ConfVO> reqSet, IssueThresholds issueThresholds, boolean overrideConf) throws Exception {
        if (overrideConf || !issueThresholds.fetchRequestTypesConfigured().contains(request_type)) {
            issueThresholds.addInConfigurationMap(request_type, reqSet);
        }
        reqStatsHolder.put(request_type, new RequestStats());
    }

    public static void addInDefaultCallThresholds(int reqType, CallThresholds[] defaultCallThresholds) {
        instrumentThresholds.addInDefaultCallThresholdsMap(reqType, defaultCallThresholds);
    }

    public static void addCustomThresholdForCustomReqType(int reqType, short callType, Integer paramID, Long threshold) {
        instrumentThresholds.addCustomThresholdForCustomReqType(new ReqCallType(reqType, callType), paramID, threshold);
    }

    static Long getCallSummIssueThreshold(Integer reqType, Short callType, Integer paramID, Long defaultThreshold) {
        return instrumentThresholds.getCallSummIssueThreshold(reqType, callType, paramID, defaultThreshold);
    }

    /**
     * Reads the THRESHOLDS entry of the handshake data: a map from index to a per-threshold map.
     * Each per-threshold map is parsed by CustomThresholdConf into request type, call type, URL,
     * issue id and threshold. The try wraps the whole loop, so a failing entry stops the rest
     * while earlier entries stay applied.
     */
    public static void overrideCustomThresholds(HandShake.DataVO dataObj) {
        try {
            Map<Integer, Object> map = (Map<Integer, Object>) dataObj.getDataMap().get(DataFormatter.DataFormatterUtil.THRESHOLDS);
            if (map == null) {
                return;
            }
            for (Integer i : map.keySet()) {
                CustomThresholdConf customConf = new CustomThresholdConf().loadValues((Map) map.get(i));
                instrumentThresholds.overrideCustomThresholds(new ReqCallType(customConf.reqType, customConf.callType), customConf.url, customConf.issueID, customConf.threshold);
            }
        } catch (Throwable e) {
            logger.log(Level.INFO, "Exception while overriding thresholds", e);
        }
    }

    @SuppressWarnings("unchecked")
    public static void overrideDNSDomains(HandShake.DataVO dataObj) {
        try {
            Map<String, Set<String>> domains = (Map<String, Set<String>>) dataObj.getDataMap().get(DataFormatter.DataFormatterUtil.DNS_DOMAINS);
            if ((domains == null) || (domains.size() == 0)) {
                return;
            }
            lastSubDomainVsRemainingDomain = domains;
        } catch (Throwable e) {
            logger.log(Level.INFO, "Exception while overriding DNSDomains", e);
        }
    }

    public static Map<String, Set<String>> getDNSDomains() {
        return lastSubDomainVsRemainingDomain;
    }

    /**
     * Replacing the entry resets both counters for the type to zero.
     */
    static void addToReqStatsHolder(int request_type) {
        reqStatsHolder.put(request_type, new RequestStats());
    }

    /**
     * Builds a threshold set from reqMap, which is keyed by marshaller ids. Remote calls default
     * to 50 and CPU to 2000 when absent. Memory, bytes in and bytes out are only added when
     * present. The set is then stored as the default for the type.
     */
    static void addInConfigurationMap(int request_type, Map<Integer, Long> reqMap) throws Exception {
        Set<ConfVO> reqSet = new HashSet<ConfVO>();
        reqSet.add(new ConfVO("Request Duration", Call.CallMarshallerUtil.CALL_DURATION, reqMap.get(Call.CallMarshallerUtil.CALL_DURATION) == null ? 3000L : reqMap.get(Call.CallMarshallerUtil.CALL_DURATION), (short) 120, "duration"));     //3 seconds default value
        reqSet.add(new ConfVO("No. of Remote Calls", Request.RequestMarshallerUtil.NO_OF_REMOTE_CALLS, reqMap.get(Request.RequestMarshallerUtil.NO_OF_REMOTE_CALLS) == null ? 50L : reqMap.get(Request.RequestMarshallerUtil.NO_OF_REMOTE_CALLS), (short) 101, "no-of-remote-calls"));
        // A threshold of 0, combined with the strict greater-than test in isRequestEligibleToSend,
        // means any value of 1 or more raises the issue.
        reqSet.add(new ConfVO("Connection Leak", Request.RequestMarshallerUtil.NO_OF_CONNECTIONS_UNRETURNED, 0L, (short) 22, null));
        reqSet.add(new ConfVO("Request Failure", Call.CallMarshallerUtil.IS_FAILED, 0L, (short) 102, null));
        reqSet.add(new ConfVO("Transaction Incomplete", Request.RequestMarshallerUtil.HAS_TXN_INCOMPLETE, 0L, (short) 16, null));
        reqSet.add(new ConfVO("Transaction TimedOut", Request.RequestMarshallerUtil.HAS_TXN_TIMEDOUT, 0L, (short) 17, null));
        reqSet.add(new ConfVO("Transaction RolledBack", Request.RequestMarshallerUtil.HAS_TXN_ROLLEDBACK, 0L, (short) 18, null));
        if (reqMap.get(Request.RequestMarshallerUtil.MEMORY_ALLOCATED) != null) {
            reqSet.add(new ConfVO("Memory Allocated", Request.RequestMarshallerUtil.MEMORY_ALLOCATED, reqMap.get(Request.RequestMarshallerUtil.MEMORY_ALLOCATED), (short) 3, "memory-allocated"));
        }
        if (reqMap.get(Call.CallMarshallerUtil.RX) != null) {
            reqSet.add(new ConfVO("Bytes In", Call.CallMarshallerUtil.RX, reqMap.get(Call.CallMarshallerUtil.RX), (short) 118, "bytes-in"));
        }
        if (reqMap.get(Call.CallMarshallerUtil.TX) != null) {
            reqSet.add(new ConfVO("Bytes Out", Call.CallMarshallerUtil.TX, reqMap.get(Call.CallMarshallerUtil.TX), (short) 119, "bytes-out"));
        }
        reqSet.add(new ConfVO("CPU Duration", Request.RequestMarshallerUtil.CPUTIME, reqMap.get(Request.RequestMarshallerUtil.CPUTIME) == null ? 2000L : reqMap.get(Request.RequestMarshallerUtil.CPUTIME), (short) 2, "cpu-duration"));
        addInConfigurationMap(request_type, reqSet, true);
    }

    static void addInConstantsMap(Constants constant, Integer value) {
        constantsMap.put(constant, value);
    }

    /**
     * Every call is logged, but the value is stored only when overrideConf is true.
     */
    public static void addInConstantsMap(Constants constant, Integer value, boolean overrideConf) {
        logger.info("addInConstants Map called:" + constant + " value:" + value + " overrideConf:" + overrideConf);
        if (overrideConf) {
            addInConstantsMap(constant, value);
        }
    }

    /**
     * The first registration for a queue wins and later calls are ignored; the job-count threshold
     * is fixed at 0. The package-private overload below overwrites instead.
     */
    public static void addTEConf(String queueName, int longRunningDurationThreshold) {
        if (threadPoolVsTEConf.containsKey(queueName)) {
            return;
        }
        threadPoolVsTEConf.put(queueName, new TEConf(longRunningDurationThreshold, 0));
    }

    static void addTEConf(String queueName, Integer durationThreshold, Integer noOfJobsThreshold) {
        threadPoolVsTEConf.put(queueName, new TEConf(durationThreshold, noOfJobsThreshold));
    }

    /**
     * Returns false when no rules are set or the code has none. A code mapped to a null list
     * ignores every URL. Otherwise the URL or host name must appear exactly in the list; with 404
     * mapped to ["/favicon.ico"], only that URL is ignored.
     */
    public static boolean shouldUrlBeIgnored(Integer responseCode, String url, String hostName) {
        if (responseCodeVsIndex != null && responseCodeVsIndex.containsKey(responseCode)) {
            ArrayList<String> ignoreUrls = responseCodeVsIndex.get(responseCode);
            if (ignoreUrls == null) {
                return true;
            }
            boolean ignoreUrl = ignoreUrls.contains(url);
            if (ignoreUrl) {
                return true;
            }
            return ignoreUrls.contains(hostName);
        }
        return false;
    }

    static TEConf getTEConf(String queueName) {
        TEConf conf = threadPoolVsTEConf.get(queueName);
        return conf == null ? defaultTEConf : conf;
    }

    static void setHttpIgnoreConf(Map<Integer, ArrayList<String>> map) {
        responseCodeVsIndex = map;
    }

    /**
     * A missing key gives 0, so callers cannot tell an unset constant from one set to 0.
     */
    public static Integer getFromConstantMap(Constants constant) {
        return constantsMap.get(constant) == null ? new Integer(0) : constantsMap.get(constant);
    }

    public static Integer getFromConstantMap(Constants constant, Integer defaultValue) {
        return constantsMap.getOrDefault(constant, defaultValue);
    }

    /**
     * Call configuration is parsed on every call, even when the rest is skipped. A failure
     * scanning default thresholds is logged and loading continues. If the file at path is absent,
     * isConfigurationLoaded stays false, so a later call tries again.
     */
    public static void load(String path, boolean overrideConfiguration) throws Exception {
        new CallConfParser().scan();
        logger.info("call-conf.xml has been read completely");

        if (isConfigurationLoaded && !overrideConfiguration) {
            return;
        }

        try {
            logger.info("reading default-thresholds.xml");
            new ConfigurationScanner().scanDefaultThresholds(instrumentThresholds, overrideConfiguration);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while scanning default thresholds", e);
        }
        File file = new File(path);
        if (file.exists()) {
            URL url = file.toURL();
            logger.info("reading instrument-configuration.xml");
            new ConfigurationScanner().scan(url, instrumentThresholds, overrideConfiguration, true);
            isConfigurationLoaded = true;
            logger.info("instrument-configuration.xml has been read completely");
        }
    }

    /**
     * Rescans default thresholds for the given level with overriding on. Any failure is logged and
     * the current thresholds remain.
     */
    public static void reloadDefaultThresholds(int thresholdLevel) {
        try {
            new ConfigurationScanner().scanDefaultThresholds(instrumentThresholds, Integer.valueOf(thresholdLevel), true);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Exception while reloading default thresholds", e);
        }
    }

    @Deprecated
    public static IssueThresholds load(String path) throws Exception {
        new CallConfParser().scan();
        logger.info("call-conf.xml has been read completely,( from listener)");
        new IssueThresholds();
        try {
            logger.info("reading default-thresholds.xml(from listener)");
            new ConfigurationScanner().scanDefaultThresholds(instrumentThresholds, true);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while scanning default thresholds(from listener)", e);
        }
        File file = new File(path);
        if (file.exists()) {
            URL url = file.toURL();
            new ConfigurationScanner().scan(url, instrumentThresholds, false, false);
            logger.info("instrument-configuration.xml has been read completely(from listener)");
        }
        return instrumentThresholds.getDefaultIssueThresholdsObj();
    }

    /**
     * Empty body; calling it changes no state.
     */
    @Deprecated
    public static void setPayLoadEnabled(boolean isEnabled) {

    }

    @Deprecated
    public static void setPayLoadEnabled(boolean isEnabled, boolean overrideConf) {

    }

    @Deprecated
    public static void setReqSampleSize(Integer size) {

    }

    /**
     * Returns false before configuration is loaded or when the request type has no threshold set.
     * A first pass checks request-level params and a second checks per-call hit counts. Any
     * exceeded threshold adds an Issue and makes the result true. A call failure also forces true,
     * except for health checks.
     */
    static boolean isRequestEligibleToSend(Request request) throws Exception {
        boolean canBeSend = false;
        if (!isConfigurationLoaded) {
            return false;
        }
        Set<ConfVO> configuredRequestMap = instrumentThresholds.getDefaultIssueThresholdsObj().getConfigurationForRequest(request.getRequestType());
        if (configuredRequestMap == null) {
            return false;
        }
        Map requestMap = request.getIssueParams();
        // Only web requests whose URL contains one of these two paths count as health checks. They
        // still get issues recorded, but they never touch the counters.
        boolean isHealthCheck = request.getRequestType() == Request.requestType.WEB_REQUEST.ordinal() &&
                (request.getURL().contains("/login/servercheck.jsp") || request.getURL().contains("/_app/health"));

        for (ConfVO confVO : configuredRequestMap) {
            Long value = confVO.getValue();
            Integer key = confVO.getKey();
            // The default threshold may be replaced by a custom one for this request type, call
            // id, URL and issue id.
            value = getCustomThreshold(request.getRequestType(), request.getCallConf().getCallId(),
                    request.getURL(), (int) confVO.getIssueId(), value);
            Object tempValue = requestMap.get(key);
            // Params the request never recorded are skipped rather than treated as zero.
            if (tempValue == null) { continue; }
            Long requestValue = ((Number) tempValue).longValue();
            // Strictly greater: with the 3000 duration default, a 3500 request raises issue 120
            // with payload 3500, while exactly 3000 does not.
            if (requestValue > value) {
                short issueId = confVO.getIssueId();
                request.addIssue(new Issue(request.getCallConf().getCallId(), issueId), new PayLoadValue(requestValue));
                if (!isHealthCheck) { confVO.addCounter(); }
                canBeSend = true;
            }
            // The Request Failure counter also counts requests that had a call failure but did not
            // cross the threshold above.
            if (!isHealthCheck && requestValue <= value && request.hasCallFailure() && confVO.getName().equals("Request Failure")) {
                confVO.addCounter();
            }
        }

        // Second pass: checks hit counts from the request's call summary against per-call-type
        // thresholds.
        Map<CallConf, ArrayWrapper> callConfVsSummary = request.getCallSummary().getCallVsSummary();
        for (CallConf callConf : callConfVsSummary.keySet()) {
            ParamConf paramConf = callConf.getParamConf(PARAM_ID_FOR_HITS);
            if (!callConf.isConnectionCall() && callConf.getCallId() != CALLTYPE_FOR_REQUEST && callConf.getCallId() != CALLTYPE_FOR_APPCALL && paramConf != null) {
                // 10 is the fallback hit threshold. A call type hit 12 times under it raises that
                // param's issue with payload 12.
                Long defaultThreshold = getCallSummIssueThreshold(request.getRequestType(), callConf.getCallId(), paramConf.getParamId(), 10L);
                Long finalThreshold = getCustomThreshold(request.getRequestType(), callConf.getCallId(), request.getURL(), paramConf.getParamId(), defaultThreshold);
                int idxInSummary = paramConf.getIndexInSummary();
                ArrayWrapper callSummaryStats = callConfVsSummary.get(callConf);
                Long value = callSummaryStats.get(idxInSummary);
                // A null final threshold disables the check for this call type.
                if (finalThreshold != null && value > finalThreshold) {
                    request.addIssue(new Issue(callConf.getCallId(), paramConf.getIssueId()), new PayLoadValue(value));
                    canBeSend = true;
                }
            }
        }
        // health-check requests are not counted in the request stats
        if (isHealthCheck) {
            return canBeSend;
        }
        // Counts use canBeSend before the call-failure rule below. A request sent only because of
        // a call failure adds to the total but not to the sent count.
        RequestStats reqStats = reqStatsHolder.get(request.getRequestType());
        if (reqStats != null) {
            reqStats.addCounter(canBeSend);
        }
        if (request.hasCallFailure()) {
            return true;
        }
        return canBeSend;
    }

    /**
     * Runs per reporting interval: for each configured type, it drains both counters and emits one
     * percentage point per exceeded threshold plus two sum points. Types with no requests in the
     * interval emit nothing.
     */
    public static void addReqStats() {
        Long currentTime = System.currentTimeMillis();
        IssueThresholds defaultThresholds = instrumentThresholds.getDefaultIssueThresholdsObj();
        for (Integer reqType : defaultThresholds.fetchRequestTypesConfigured()) {
            RequestStats reqStats = reqStatsHolder.get(reqType);
            Integer totalReqSentToMI = reqStats.getTotalRequestSentToMiAndReset();
            Integer totalReqs = reqStats.getTotalRequestsAndReset();
            if (totalReqs == 0) { continue; }      //skip request types with no requests in this interval
            Set<ConfVO> set = defaultThresholds.getConfigurationForRequest(reqType);
            for (ConfVO confVo : set) {
                int confNo = confVo.getAndResetCounter();
                if (confNo == 0) { continue; }     //skip thresholds that were never exceeded
                // Caps the exceed count at the sent count; for example, 7 exceeds with 5 requests
                // sent reports 5. The point carries the capped count as its value and the sent
                // count as its count.
                confNo = confNo > totalReqSentToMI.intValue() ? totalReqSentToMI.intValue() : confNo;
                ParamVO vo = new ParamVO("Service-Summary", confVo.getName(), "MITrafficStats", reqType + "", currentTime, confNo);
                vo.setScope(ParamVO.Scope.SERVICE.ordinal());
                vo.setCount(totalReqSentToMI);
                TimeSeries.percentage(vo);
            }
            // One point for requests sent and one for all requests, both keyed by the request type
            // as a string.
            ParamVO vo1 = new ParamVO("Service-Summary", reqType + "", "MITrafficStat", "No. of Requests sent to MI", currentTime, totalReqSentToMI.intValue());
            vo1.setScope(ParamVO.Scope.SERVICE.ordinal());
            TimeSeries.sum(vo1);
            ParamVO vo2 = new ParamVO("Service-Summary", reqType + "", "MITrafficStat", "Total Requests", currentTime, totalReqs.intValue());
            vo2.setScope(ParamVO.Scope.SERVICE.ordinal());
            TimeSeries.sum(vo2);
        }
    }

    /**
     * One configured threshold: display name, key into the request's issue params, threshold
     * value, issue id and param name (null for the flag thresholds). The instance is shared across
     * requests, so its counter is atomic and addReqStats drains it.
     */
    static class ConfVO {
        private String name;
        private Integer key;
        private Long value;
        private AtomicInteger counter = new AtomicInteger(0);
        private short issueId;
        private String paramName;

        public ConfVO(String name, Integer key, Long value, short issueId, String paramName) {
            this.name = name;
            this.key = key;
            this.value = value;
            this.issueId = issueId;
            this.paramName = paramName;
        }

        public Integer getKey() {
            return key;
        }

        public Long getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "Name:" + name + ",Key:" + key + ",Value:" + value;
        }

        void addCounter() {
            counter.incrementAndGet();
        }

        Integer getAndResetCounter() {
            return counter.getAndSet(0);
        }

        public short getIssueId() {
            return issueId;
        }

        public String getParamName() {
            return paramName;
        }
    }

    /**
     * Map key pairing request type and call type. Two instances with equal fields find the same
     * entry; for request type 1 and call type 2, hashCode gives 31*(31*1+2)+1 = 1024.
     */
    static class ReqCallType {
        int reqType;
        short callType;

        public ReqCallType(int reqType, short callType) {
            this.callType = callType;
            this.reqType = reqType;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + callType;
            result = prime * result + reqType;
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
            ReqCallType other = (ReqCallType) obj;
            if (callType != other.callType) {
                return false;
            }
            if (reqType != other.reqType) {
                return false;
            }
            return true;
        }
    }

    /**
     * Per-type counts for one reporting interval: all checked requests and those found eligible to
     * send. addReqStats resets both.
     */
    private static class RequestStats {
        private AtomicInteger totalRequests = new AtomicInteger(0);
        private AtomicInteger totalRequestsSentToMi = new AtomicInteger(0);

        void addCounter(boolean reqSent) {
            totalRequests.incrementAndGet();
            if (reqSent) {
                totalRequestsSentToMi.incrementAndGet();
            }
        }

        public Integer getTotalRequestSentToMiAndReset() {
            return totalRequestsSentToMi.getAndSet(0);
        }

        public Integer getTotalRequestsAndReset() {
            return totalRequests.getAndSet(0);
        }
    }

    /**
     * Replaces any existing config for the name, including the seeded ones.
     */
    static void addEventConfig(String eventName, Long clearEvent, Long repeatFreq, boolean clearOnRestart) {
        eventConfigMap.put(eventName, new EventHandler.EventConfig(eventName, clearEvent, repeatFreq, clearOnRestart));
    }

    /**
     * Keeps an existing config, so seeded or earlier values win over later defaults.
     */
    static void addEventConfigIfAbsent(String eventName, Long clearEvent, Long repeatFreq, boolean clearOnRestart) {
        EventHandler.EventConfig eventConfig = eventConfigMap.get(eventName);
        if (eventConfig == null) {
            addEventConfig(eventName, clearEvent, repeatFreq, clearOnRestart);
        }
    }

    /**
     * The config is used without a null check, so the name must have an entry; hasEventConfig
     * tells whether it does. The same holds for getEventClearTime and getClearEventOnRestart.
     */
    public static Long getEventRepeatFreq(String eventName) {
        EventHandler.EventConfig eventConfig = getEventConfig(eventName);
        return eventConfig.getRepeatFreq();
    }

    private static EventHandler.EventConfig getEventConfig(String eventName) {
        return eventConfigMap.get(eventName);
    }

    public static boolean hasEventConfig(String eventName) {
        return eventConfigMap.containsKey(eventName);
    }

    public static Long getEventClearTime(String eventName) {
        EventHandler.EventConfig eventConfig = getEventConfig(eventName);
        return eventConfig.getClearEventTime();
    }

    public static boolean getClearEventOnRestart(String eventName) {
        EventHandler.EventConfig eventConfig = getEventConfig(eventName);
        return eventConfig.getClearOnRestart();
    }

    /**
     * Limits for one job queue: a duration threshold and a job-count threshold, read through
     * getTEConf.
     */
    static class TEConf {
        private Integer durationThreshold;
        private Integer noOfJobsThreshold;

        public TEConf(Integer durationThreshold, Integer noOfJobsThreshold) {
            this.durationThreshold = durationThreshold;
            this.noOfJobsThreshold = noOfJobsThreshold;
        }

        Integer getDurationThreshold() {
            return durationThreshold;
        }

        Integer getNoOfJobsThreshold() {
            return noOfJobsThreshold;
        }
    }
}
