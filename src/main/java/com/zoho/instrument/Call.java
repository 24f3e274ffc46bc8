package com.zoho.instrument;

import java.net.MIIOAnalytics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One timed call made during a request (and the base of Request itself). start() and complete()
 * time it; complete() records it in the thread's current request, if there is one, and checks it
 * against the thresholds of its call type. With no current request a call only takes its times.
 */
public class Call {

    public enum METHOD_ENTRY {
        SINGLE, MULTI
    }

    /**
     * Keys of the base fields. They start at 100 so that a subclass's own keys (from 1) never
     * meet them.
     */
    public static class CallMarshallerUtil {
        public static final Integer START_TIME = 100;
        public static final Integer CALL_DURATION = 101;
        public static final Integer RX = 102;
        public static final Integer TX = 103;
        public static final Integer IS_FAILED = 104;
        public static final Integer CALL_TYPE = 105;
        public static final Integer CALL_NO = 106;
        public static final Integer END_TIME = 107;
        public static final Integer TRACE = 108;
        public static final Integer EXCEPTION = 109;
    }

    /**
     * The keys whose values MarshallerV1 sends once per request, by id (isCompressable). The base
     * has none: the call type must stay readable, since it picks the class a call is read back
     * into; subclasses add their repeated strings (domain, URL).
     */
    public static final Set<Integer> payLoadEntries = new HashSet<>();

    private static Logger logger = Logger.getLogger(Call.class.getName());

    /** Wall-clock start, taken by start(). */
    protected long startTime;
    /** The start as recorded: an offset from the request's start for a call, absolute for a request. */
    private long recordedStartTime;
    private long endTime;
    private long duration;
    private long rx;
    private long tx;
    private int isFailed;
    /** 1 from start() until complete(), else 0. */
    private int isCompleted;
    private Integer callNo;
    private String callType;
    private String trace;
    private String exception;
    private METHOD_ENTRY methodEntryType = METHOD_ENTRY.SINGLE;
    private int methodDepth;

    public void start() {
        startTime = System.currentTimeMillis();
        isCompleted = 1;
        Request req = InstrumentManager.getCurrentRequest();
        if (req != null) {
            setStartTime(startTime - req.getStartTime());
        }
    }

    /**
     * Takes the end time and duration; then a request finishes itself (it is no longer the
     * thread's current request by then), and a plain call inside a request is recorded in it
     * (connection calls decide for themselves with checkAndInstrument).
     */
    public void complete() {
        endTime = System.currentTimeMillis();
        duration = endTime - startTime;
        isCompleted = 0;
        try {
            if (isRequest()) {
                Request req = (Request) this;
                updateSummaryAndUrlMetrics(req);
                InstrumentManager.requestCompleted(req);
                return;
            }
            Request req = InstrumentManager.getCurrentRequest();
            if (req != null && !getCallConf().isConnectionCall()) {
                checkAndInstrument(0);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while completing call", e);
        }
    }

    /**
     * By name: naming the Request class here would load it, and it implements a java.net type
     * that only a JVM run with the agent's boot classes has.
     */
    private boolean isRequest() {
        return getClass().getName().equals("com.zoho.instrument.Request");
    }

    public void complete(Throwable th) {
        setISFailed(1);
        exception = th == null ? null : th.toString();
        complete();
    }

    /**
     * Records the call in the current request when it took at least thresholdDuration ms.
     */
    protected void checkAndInstrument(int thresholdDuration) {
        Request req = InstrumentManager.getCurrentRequest();
        if (req == null || req == this || getDuration() < thresholdDuration) {
            return;
        }
        try {
            if (Configuration.getFromConstantMap(Configuration.Constants.CALL_TRACE_ENABLED).intValue() == 1) {
                trace = convertArrayToString(Thread.currentThread().getStackTrace(), 2);
            }
            req.addCall(this);
            updateSummary(req);
            Destination destination = new Destination(getDestination(), getCallConf().getCallId());
            boolean isNewDest = req.getCallSummary().addDestination(destination);
            updateValuesInDestSummArray(req.getCallSummary().getDestinationStats(destination, getCallConf()));
            uponCallComplete(this, req, destination, isNewDest);
            if (req.hasCrossedSF) {
                addPayLoadToQueue(generateIssuesAndAddToQueue(req), req);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while instrumenting call", e);
        }
    }

    /** Adds this call to the request's summary row of its call type. */
    public void updateSummary(Request req) {
        updateValuesInArray(req.getCallSummary().getCallStats(getCallConf()));
    }

    /**
     * Summary row: 0-2 the most rx, tx and duration, 3-5 their totals, 6 the count, 7 failures, 8
     * successes.
     */
    protected void updateValuesInArray(ArrayWrapper stats) {
        stats.setMax(0, getRx());
        stats.setMax(1, getTx());
        stats.setMax(2, getDuration());
        stats.add(3, getRx());
        stats.add(4, getTx());
        stats.add(5, getDuration());
        stats.add(6, 1L);
        stats.add(7, getISFailed());
        stats.add(8, getISFailed() == 1 ? 0L : 1L);
    }

    protected void updateValuesInDestSummArray(ArrayWrapper stats) {
        updateValuesInArray(stats);
    }

    /** The values thresholds are checked against, by summary index. */
    protected Map<Integer, Long> getCallStats() {
        Map<Integer, Long> map = new HashMap<>();
        map.put(0, getRx());
        map.put(1, getTx());
        map.put(2, getDuration());
        map.put(7, (long) getISFailed());
        return map;
    }

    /** The URL's metrics count the call under its destination once the request has crossed the security filter. */
    protected void uponCallComplete(Call call, Request req, Destination destination, boolean isNewDest) {
        if (req.hasCrossedSF && req.sendURLMetrics) {
            MetricsHandler.onCallComplete(req, call, destination, isNewDest);
        }
    }

    /** A request's own summary and URL metrics; Request overrides it. */
    protected void updateSummaryAndUrlMetrics(Request req) throws Exception {
    }

    /**
     * Each threshold of this call type (for the request's type) that the call exceeds becomes an
     * issue with the call's value.
     */
    protected Map<Issue, PayLoadValue> generateIssuesAndAddToQueue(Request req) {
        Map<Issue, PayLoadValue> issues = new HashMap<>();
        CallConf callConf = getCallConf();
        CallThresholds callThresholds = Configuration.getDefaultCallThresholds(req.getRequestType(), callConf);
        if (callThresholds == null) {
            return issues;
        }
        Map<Integer, Long> stats = getCallStats();
        for (Threshold threshold : callThresholds.getThresholds()) {
            if (threshold == null) {
                continue;
            }
            ParamConf paramConf = threshold.getParamConf();
            Long value = stats.get(paramConf.getIndexInSummary());
            if (value == null) {
                continue;
            }
            Long limit = Configuration.getCustomThreshold(req.getRequestType(), callConf.getCallId(), req.getURL(), paramConf.getParamId(), threshold.getThreshold());
            if (limit != null && value > limit) {
                issues.put(new Issue(callConf.getCallId(), paramConf.getIssueId()), new PayLoadValue(value));
            }
        }
        return issues;
    }

    /** The issues go to the request, which is then sent. */
    protected void addPayLoadToQueue(Map<Issue, PayLoadValue> issueVsValue, Request req) {
        if (issueVsValue == null || issueVsValue.isEmpty()) {
            return;
        }
        for (Map.Entry<Issue, PayLoadValue> entry : issueVsValue.entrySet()) {
            req.addIssue(entry.getKey(), entry.getValue());
            req.addCallIssues(entry.getKey());
        }
        req.setHasIssue(true);
        req.markedToSend = true;
    }

    /** The request-level values its thresholds are checked against (Configuration.isRequestEligibleToSend). */
    public Map<Object, Object> getIssueParams() {
        Map<Object, Object> map = new HashMap<>();
        map.put(CallMarshallerUtil.CALL_DURATION, getDuration());
        map.put(CallMarshallerUtil.IS_FAILED, (long) getISFailed());
        map.put(CallMarshallerUtil.RX, getRx());
        map.put(CallMarshallerUtil.TX, getTx());
        return map;
    }

    /** Negative values, which no call has, are stored as 0. */
    public void validateForConstants() {
        if (duration < 0) {
            duration = 0;
        }
        if (rx < 0) {
            rx = 0;
        }
        if (tx < 0) {
            tx = 0;
        }
    }

    public boolean isCompressable(Object key) {
        return payLoadEntries.contains(key);
    }

    /** Where the call went; null when the call type has none. */
    protected String getDestination() {
        return null;
    }

    public CallConf getCallConf() {
        return ObjectMapper.getCallConfByCallCode(callType);
    }

    public static String convertArrayToString(StackTraceElement[] elements) {
        return convertLines(elements, 0);
    }

    /** One element a line, leaving out the first noOfLinesToSkip (the agent's own frames). */
    protected String convertArrayToString(Object[] objectArray, int noOfLinesToSkip) {
        return convertLines(objectArray, noOfLinesToSkip);
    }

    private static String convertLines(Object[] objectArray, int skip) {
        StringBuilder builder = new StringBuilder();
        for (int i = skip; objectArray != null && i < objectArray.length; i++) {
            builder.append(objectArray[i]).append('\n');
        }
        return builder.toString();
    }

    public void setMethodEntryType(METHOD_ENTRY type) {
        this.methodEntryType = type;
    }

    public METHOD_ENTRY getMethodEntryType() {
        return methodEntryType;
    }

    /** Marks entering the instrumented method; getMethodDepth counts the entries not yet exited. */
    public void setMethodEntry() {
        methodDepth++;
    }

    public void setMethodExit() {
        methodDepth--;
    }

    public int getMethodDepth() {
        return methodDepth;
    }

    public void addRx(long bytesRead) {
        rx += bytesRead;
    }

    public void addTx(long bytesWritten) {
        tx += bytesWritten;
    }

    public void addRx(MIIOAnalytics.IPPort ipPort, long bytesRead) {
        addRx(bytesRead);
    }

    public void addRx(MIIOAnalytics.IPPort ipPort, long bytesRead, boolean isRUMEnabled) {
        addRx(bytesRead);
    }

    public void addTx(MIIOAnalytics.IPPort ipPort, long bytesWritten) {
        addTx(bytesWritten);
    }

    public void addTx(MIIOAnalytics.IPPort ipPort, long bytesWritten, boolean isRUMEnabled) {
        addTx(bytesWritten);
    }

    public static int getAsInt(Map map, Integer key, int defaultValue) {
        Object value = map.get(key);
        return value == null ? defaultValue : ((Number) value).intValue();
    }

    public static long getAsLong(Map map, Integer key, long defaultValue) {
        Object value = map.get(key);
        return value == null ? defaultValue : ((Number) value).longValue();
    }

    public static boolean getAsBoolean(Map map, Integer key, boolean defaultValue) {
        Object value = map.get(key);
        return value == null ? defaultValue : (Boolean) value;
    }

    public Map<Object, Object> asMap() {
        Map<Object, Object> map = payLoadAsMap();
        map.put(CallMarshallerUtil.RX, getRx());
        map.put(CallMarshallerUtil.TX, getTx());
        map.put(CallMarshallerUtil.CALL_NO, getCallNo());
        map.put(CallMarshallerUtil.END_TIME, getEndTime());
        map.put(CallMarshallerUtil.EXCEPTION, exception);
        return map;
    }

    public Map<Object, Object> payLoadAsMap() {
        Map<Object, Object> map = new HashMap<>();
        map.put(CallMarshallerUtil.CALL_TYPE, callType);
        map.put(CallMarshallerUtil.START_TIME, getStartTime());
        map.put(CallMarshallerUtil.CALL_DURATION, getDuration());
        map.put(CallMarshallerUtil.IS_FAILED, getISFailed());
        map.put(CallMarshallerUtil.TRACE, trace);
        return map;
    }

    public void loadValues(Map map) {
        callType = (String) map.get(CallMarshallerUtil.CALL_TYPE);
        setStartTime(getAsLong(map, CallMarshallerUtil.START_TIME, 0L));
        setDuration(getAsLong(map, CallMarshallerUtil.CALL_DURATION, 0L));
        setISFailed(getAsInt(map, CallMarshallerUtil.IS_FAILED, 0));
        setRx(getAsLong(map, CallMarshallerUtil.RX, 0L));
        setTx(getAsLong(map, CallMarshallerUtil.TX, 0L));
        Object callNumber = map.get(CallMarshallerUtil.CALL_NO);
        callNo = callNumber == null ? null : ((Number) callNumber).intValue();
        setEndTime(getAsLong(map, CallMarshallerUtil.END_TIME, 0L));
        trace = (String) map.get(CallMarshallerUtil.TRACE);
        exception = (String) map.get(CallMarshallerUtil.EXCEPTION);
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public long getStartTime() {
        return recordedStartTime;
    }

    public void setStartTime(long startTime) {
        this.recordedStartTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getRx() {
        return rx;
    }

    public void setRx(long rx) {
        this.rx = rx;
    }

    public long getTx() {
        return tx;
    }

    public void setTx(long tx) {
        this.tx = tx;
    }

    public int getISFailed() {
        return isFailed;
    }

    public void setISFailed(Integer isFailed) {
        this.isFailed = isFailed;
    }

    public int getISCompleted() {
        return isCompleted;
    }

    public Integer getCallNo() {
        return callNo;
    }

    public void setCallNo(Integer callNo) {
        this.callNo = callNo;
    }
}
