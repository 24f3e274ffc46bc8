/*
 * Tracks one instrumented request from start() to complete(). It takes CPU and allocation
 * baselines for the thread that built it, registers a slot in the shared DMRequestTracing table,
 * and installs itself in the thread locals of MIIOAnalytics and CallReferenceHandler. While the
 * request runs, addCall numbers each Call into callArray, the I/O callbacks add bytes to both the
 * totals and callSummary, and getConnectionId and connectionReturned track connections not yet
 * given back. On completion the CPU and memory deltas are computed and statuses 500 to 507 other
 * than 503 mark the request failed; threshold checks over callSummary then yield IssueArrays.
 * asMap and loadValues exchange state through the integer keys of RequestMarshallerUtil, and
 * start() sets the baselines and tracing slot that complete() later uses.
 */
package com.zoho.instrument;

import com.zoho.instrument.agent.CallReferenceHandler;
import com.zoho.instrument.memory.MemoryAllocation;
import com.zoho.instrument.memorymapping.DMRequestTracing;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.MICallInterface;
import java.net.MIIOAnalytics;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Request extends Call implements MICallInterface {

    /**
     * Ordinals of these constants are what _requestType holds. raiseIssue treats any stored value
     * at or above the constant count (five) as having no thresholds, and isSecurityFailure
     * compares against WEB_REQUEST's ordinal, so reordering or inserting constants changes what
     * stored values mean.
     */
    public enum requestType {
        APP_REQUEST,WEB_REQUEST,SCHEDULE_REQUEST,INMEMORY_REQUEST,MQCONSUMER_REQUEST
    }

    /**
     * Shared by all Request instances, so log ids are unique within the JVM and rise in start
     * order; the first request started gets id 1.
     */
    public static AtomicLong logCounter = new AtomicLong();

    /**
     * Bytes allocated by the measured thread between start() and complete(), taken as the
     * difference of two MemoryAllocation readings.
     */
    private  long memoryAllocated ;


    /**
     * CPU milliseconds used by the measured thread between start() and complete(); getCpuTime
     * reports a negative stored value as 0.
     */
    private long cpuTime;
    private long iamId;
    private long orgId;
    private long userid;
    private long threadId;
    private long userCpuTime;
    private long waitedCount;
    private long blockedCount;
    private long customField1;
    private long logId;
    private long customField2;
    private long initialCpuTime;
    private long initialMemoryAllocated;
    private int noOfRemoteCalls;
    private int connectionId;
    private int _requestType;
    /**
     * Stays -1 until a status is set; checkReqFailed treats -1 like any status outside its failure
     * range.
     */
    private int responseStatus = -1;
    private int txn_timedout;
    /**
     * Slot index returned by reqTracing.addRequest in start(); -1 means no slot was taken. setURL,
     * complete and freeMemorySlot all pass this index back to reqTracing.
     */
    private int position = -1;
    private int noOfIAMCalls = 0;

    private Long customFieldID;
    private String customString;
    private String urlGroupName;
    /**
     * Two different hashes of the URL: String.hashCode here and HashUtil.getURLHash in
     * urlHashCode. setURL refreshes both.
     */
    private int urlHash = 0;
    private long urlHashCode = 0;
    private String url;
    private String chain;
    public boolean canBeInstrumented = true;
    /**
     * Histograms are on unless the ENABLE_HISTOGRAM constant is exactly -1; this is read once,
     * when the class loads.
     */
    private static Boolean enableHistogram = Configuration.getFromConstantMap(Configuration.Constants.ENABLE_HISTOGRAM).intValue() != -1;
    boolean sendURLMetrics = true;
    private boolean holdQueries = false;
    private static Logger logger = Logger.getLogger(Request.class.getName());
    /**
     * Sticky flag: markToSend can turn it true but never back to false.
     */
    boolean markedToSend = false;
    /**
     * Both array sizes fall back to 100 when their configured constant is 0; they size the
     * callArray that each new Request creates.
     */
    private static int innerArraySize = Configuration.getFromConstantMap(Configuration.Constants.INNER_ARRAY_SIZE) == 0 ? 100 : Configuration.getFromConstantMap(Configuration.Constants.INNER_ARRAY_SIZE);
    private static int outerArraySize = Configuration.getFromConstantMap(Configuration.Constants.OUTER_ARRAY_SIZE) == 0 ? 100 : Configuration.getFromConstantMap(Configuration.Constants.OUTER_ARRAY_SIZE);
    public CallArray<Call> callArray = new CallArray<Call>(outerArraySize, innerArraySize);
    /**
     * Connections handed out by getConnectionId and not yet passed to connectionReturned, keyed by
     * connection id; its size is reported under NO_OF_CONNECTIONS_UNRETURNED.
     */
    private Map<Integer, ConnectionInfo> connectionUnreturned = new ConcurrentHashMap<>();
    private long txnId;
    private Long currentTxnId;
    private static ThreadMXBean tBean = ManagementFactory.getThreadMXBean();
    long oldCpuTime;
    long oldThreadBlockedCount;
    long noOfSameStateSeen;
    long oldWaitedCount;
    int callsBeforeSF;

    /**
     * Tracks the stored URL's length: setURL subtracts the old length and adds the new one.
     */
    public int currentDataSize;

    /**
     * Failure statuses stored through setISFailed. sendHistogram skips FAILED_STATUS and
     * HANGED_STATUS, and isSecurityFailure checks for SECURITY_FAILED_STATUS.
     */
    public static final Integer FAILED_STATUS = 1;
    public static final Integer HANGED_STATUS = 2;
    public static final Integer INCOMPLETE_STATUS = 3;
    public static final Integer HIGH_CPU_STATUS = 4;
    public static final Integer SECURITY_FAILED_STATUS = 5;

    /**
     * Captured when the Request object is constructed, so the CPU and allocation figures describe
     * the constructing thread even if start() or complete() run on another thread.
     */
    Thread currentThread = Thread.currentThread();
    /**
     * Each flag is the JVM system property named by this class's fully qualified name plus
     * .disableMemMon or .disableCPUMon. Boolean.getBoolean reads it once at class load, and only
     * the text true, in any case, disables monitoring.
     */
    private static boolean memory_monitoring_disabled = Boolean.getBoolean(Request.class.getName() + ".disableMemMon");
    static boolean cpu_monitoring_disabled = Boolean.getBoolean(Request.class.getName() + ".disableCPUMon");

    /**
     * One tracing table shared by every request; each live request owns the slot index stored in
     * position.
     */
    private static DMRequestTracing reqTracing = new DMRequestTracing("MemMap", 300, "$", true);
    /**
     * One size per element of asStringArray, in the same order (_requestType, userid, iamId,
     * startTime, url). These sizes are passed to reqTracing with every add and update.
     */
    private static int[] fieldSize = {4, 19, 19, 19, 231};

    private CallSummary callSummary = new CallSummary();
    /**
     * Starts true, so hasCrossedSF() and the FAILURE_IN_SECURITY_FILTER path in
     * updateSummaryAndUrlMetrics only act after other code has set it to false.
     */
    public boolean hasCrossedSF = true;
    /**
     * Holds transactions started by startTransaction. finishTransaction drops the successful ones,
     * so whatever remains feeds getIssueParams.
     */
    private Map<Long, TxnVO> idVsTransaction = new HashMap<>();
    private Map<Issue, PayLoadValue> issueVsValue = new ConcurrentHashMap<>();
    private Set<Issue> callIssues = new HashSet<>();
    boolean hasCallFailure = false;
    private boolean isRequestEligibleToSend;
    private boolean isSampled;
    private boolean hasIssue = false;
    public boolean sentToServer = false;


    public void start() {
        try {
            // startTime is set before asStringArray runs below, so the tracing record carries the
            // real start time.
            this.startTime = System.currentTimeMillis();
            setStartTime(startTime);
            setCallType(ObjectMapper.getCodeForClass(Request.class));
            // The baselines must be read before any measured work starts;
            // computeCpuTimeAndMemoryAllocated subtracts them in complete().
            computeInitialCpuTimeAndMemoryAllocated();
            Long logID = incrementAndGetLogId();
            setLogId(logID);
            Object[] arr = new Object[1];
            arr[0] = logID;
            // Publishes the new log id through InstrumentManager; complete() clears it again by
            // sending null.
            InstrumentManager.sendLogParams(arr);
            // Registers the request in the shared tracing table; the returned slot is freed by
            // complete() or freeMemorySlot().
            this.position = reqTracing.addRequest(asStringArray(), fieldSize);
            MIIOAnalytics.setReqThreadLocal(this);
            CallReferenceHandler.setRequest(this);

        } catch (Exception e) {
            // A failure is only logged, so the steps after the failing one are skipped. For
            // example, a failure before addRequest leaves position at -1 and the thread locals
            // unset.
            logger.log(Level.INFO, "Exception while starting request", e);
        }

    }

    /**
     * Acts only while hasCrossedSF is false. It records URL stats for the calls seen so far, sets
     * the flag so later calls return at once, and keeps callArray's current index as the cut-off
     * for sendPayLoadForCallsBeforeSF.
     */
    public void hasCrossedSF() {
        if (hasCrossedSF) {
            return;
        }
        MetricsHandler.addURLStatsForCallsBeforeSecurityFilter(this, this.getURL());
        hasCrossedSF = true;
        callsBeforeSF = callArray.getIndex();
    }

    /**
     * Returns -1 instead of propagating any Throwable from the shared counter.
     */
    private long incrementAndGetLogId() {
        long value = 0;
        try {
            value = logCounter.incrementAndGet();
        } catch (Throwable th) {
            value = -1;
        }
        return value;
    }

    /**
     * CPU time is converted from nanoseconds to milliseconds. Each baseline is skipped when its
     * system property disables that kind of monitoring, which leaves the field at 0.
     */
    void computeInitialCpuTimeAndMemoryAllocated() {
        if (!cpu_monitoring_disabled) {
            setInitialCpuTime(TimeUnit.NANOSECONDS.toMillis(tBean.getThreadCpuTime(currentThread.getId())));
        }
        if (!memory_monitoring_disabled) {
            setInitialMemoryAllocated(MemoryAllocation.getAllocatedBytes(currentThread.getId()));
        }
    }

    /**
     * Stores the deltas since the baselines. For example, a 120 ms baseline and a 470 ms reading
     * at completion give cpuTime 350. getInitialCpuTime clamps a negative baseline to 0 before the
     * subtraction.
     */
    void computeCpuTimeAndMemoryAllocated() {
        if (!cpu_monitoring_disabled) {
            setCpuTime(TimeUnit.NANOSECONDS.toMillis(tBean.getThreadCpuTime(currentThread.getId())) - getInitialCpuTime());
        }
        if (!memory_monitoring_disabled) {
            setMemoryAllocated(MemoryAllocation.getAllocatedBytes(currentThread.getId()) - getInitialMemoryAllocated());
        }
    }

    /**
     * Replaces the slot index taken in start(); later setURL, complete and freeMemorySlot calls
     * pass this value to reqTracing.
     */
    public void setStartPosition(int startPosition) {
        this.position = startPosition;
    }

    /**
     * Ids start at 1 and rise by one per call on this request. The new ConnectionInfo records how
     * many remote calls had been added when the connection was obtained.
     */
    public Integer getConnectionId(int callType, String destination) {
        this.connectionId++;
        connectionUnreturned.put(connectionId, new ConnectionInfo(connectionId, getNoOfRemoteCalls(), callType, destination));
        return this.connectionId;
    }

    /**
     * Numbers connections the same way as the other overload, but fills in the caller's
     * ConnectionInfo instead of creating one.
     */
    public Integer getConnectionId(ConnectionInfo connectionInfo) {
        this.connectionId++;
        connectionInfo.setConnectionId(connectionId);
        connectionInfo.setCallNo(getNoOfRemoteCalls());
        connectionUnreturned.put(connectionId, connectionInfo);
        return this.connectionId;
    }

    public int getStartPosition() {
        return this.position;
    }

    /**
     * Not a plain getter: each call increments txnId and returns the new value, so the first call
     * returns 1 and the second returns 2.
     */
    public long getTxnId() {
        return this.txnId = txnId + 1;
    }

    public Long getCurrentTxnId() {
        return this.currentTxnId;
    }

    public void setCurrentTxnId(Long currentTxnId) {
        this.currentTxnId = currentTxnId;
    }

    public Iterator getRemoteCalls() {
        return callArray.iterator();
    }

    public long getOrgId() {
        return this.orgId;
    }

    public void setOrgId(long zsoid) {
        this.orgId = zsoid;
    }

    public int getNoOfRemoteCalls() {
        return this.noOfRemoteCalls;
    }

    public int getNoOfIAMCalls() {
        return this.noOfIAMCalls;
    }

    public void setNoOfIAMCalls(int noOfIAMCalls) {
        this.noOfIAMCalls = noOfIAMCalls;
    }

    public void incrementNoOfIAMCalls() {
        this.noOfIAMCalls = getNoOfIAMCalls() + 1;
    }

    /**
     * Once markedToSend is true, further calls do nothing, so a later false cannot clear it.
     */
    private void markToSend(boolean status) {
        if (markedToSend) {
            return;
        }
        markedToSend = status;
    }


    public Long getCustomFieldID() {
        return this.customFieldID;
    }

    public void setCustomFieldID(Long customFieldID) {
        this.customFieldID = customFieldID;
    }

    public String getCustomString() {
        return this.customString;
    }

    public void setCustomString(String customString) {
        this.customString = customString;
    }

    public String getUrlGroupName() {
        return this.urlGroupName;
    }

    public void setUrlGroupName(String urlGroupName) {
        this.urlGroupName = urlGroupName;
    }

    /*
     * Stores a call made during this request; only non-APP calls count as remote calls.
     */
    public void addCall(Call call) {
        if (!(call instanceof APPCall)) {
            incrementNoOfRemoteCalls();
        }
        // The failure flag goes on the request that InstrumentManager reports as current for this
        // thread, which is not necessarily this object.
        if (call.getISFailed() > 0) {
            Request req = InstrumentManager.getCurrentRequest();
            if (req != null) {
                req.hasCallFailure = true;
            }
        }
        // validateForConstants runs before the call is stored, so callArray holds the validated
        // call.
        call.validateForConstants();
        // callArray.add can return null; the call then keeps whatever call number it already had.
        Integer callNo = callArray.add(call);
        if (callNo != null) {
            call.setCallNo(callNo);
        }
    }

    private void incrementNoOfRemoteCalls() {
        this.noOfRemoteCalls = getNoOfRemoteCalls() + 1;
    }

    /**
     * Lets loadValues restore the count without going through addCall.
     */
    void setNoOfRemoteCalls(int noOfCalls) {
        this.noOfRemoteCalls = noOfCalls;
    }


    public void setRequestType(int requestType) {
        this._requestType = requestType;
    }

    public int getRequestType() {
        return _requestType;
    }

    public long getUserid() {
        return this.userid;
    }

    public int getResponseStatus() {
        return this.responseStatus;
    }


    @Override
    public void addTx(long bytesWritten) {
        // Accumulates onto the inherited Tx total; the IPPort overload that takes the isRUMEnabled
        // flag also routes through here.
        setTx(getTx() + bytesWritten);
    }

    @Override
    public void addRx(long bytesRead) {
        setRx(getRx() + bytesRead);
    }

    @Override
    public void addRx(MIIOAnalytics.IPPort ipPort, long bytesRead) {
    }

    @Override
    public void addRx(MIIOAnalytics.IPPort ipPort, long bytesRead, boolean isRUMEnabled) {
        // Updates both the request's own Rx total and callSummary's per-IPPort statistics, passing
        // 0 for the written side.
        addRx(bytesRead);
        callSummary.addIOBytesStats(ipPort, 0, bytesRead, isRUMEnabled);
    }

    @Override
    public void addTx(MIIOAnalytics.IPPort ipPort, long bytesWritten) {
    }

    @Override
    public void addTx(MIIOAnalytics.IPPort ipPort, long bytesWritten, boolean isRUMEnabled) {
        addTx(bytesWritten);
        callSummary.addIOBytesStats(ipPort, bytesWritten, 0, isRUMEnabled);
    }

    public String getURL() {
        return this.url;
    }

    public void setURL(String url) {
        // url must be non-null, because its length is read before anything is stored.
        // currentDataSize changes by the length difference: replacing a 2-character URL with a
        // 5-character one adds 3. The tracing record is rewritten with the new URL before both
        // hashes are recomputed.
        int currentLength = getURL() == null ? 0 : getURL().length();
        currentDataSize -= currentLength;
        currentDataSize += url.length();

        this.url = url;
        reqTracing.updateRequest(this.position, asStringArray(), fieldSize);

        this.urlHash = url.hashCode();
        this.urlHashCode = HashUtil.getURLHash(url);
    }

    private void setHashCode(String url) {
        String[] split = url.split("[?]", 2);
        url = split[0];

        int index = url.indexOf("/");
        url = index > -1 ? url.substring(index) : url;
        this.urlHash = url.hashCode();
    }

    public void setResponseStatus(int status) {
        this.responseStatus = status;
    }


    public void setUserId(long userID) {
        this.userid = userID;
    }

    public void setIAMId(long id) {
        this.iamId = id;
    }

    public long getIAMId() {
        return this.iamId;
    }

    public long getCpuTime() {
        // A negative stored value is reported as 0.
        return this.cpuTime < 0 ? 0 : this.cpuTime;
    }

    public void setCpuTime(long cpuTime) {
        this.cpuTime = cpuTime;
    }


    public long getInitialCpuTime() {
        return this.initialCpuTime < 0 ? 0 : this.initialCpuTime;
    }


    public void setInitialCpuTime(long initialCpuTime) {
        this.initialCpuTime = initialCpuTime;
    }

    public long getUserCpuTime() {
        return this.userCpuTime < 0 ? 0 : this.userCpuTime;
    }

    public void setUserCpuTime(long userCpuTime) {
        this.userCpuTime = userCpuTime;
    }


    public long getWaitedCount() {
        return this.waitedCount;
    }

    public void setWaitedCount(long waitedCount) {
        this.waitedCount = waitedCount;
    }

    public long getBlockedCount() {
        return this.blockedCount;
    }

    public boolean getIsRequestEligibleToSend() {
        return isRequestEligibleToSend;
    }

    void setHasIssue(boolean hasIssue) {
        // Sticky OR: once true, later calls with false leave it true.
        this.hasIssue = this.hasIssue || hasIssue;
    }

    boolean hasIssue() {
        return hasIssue;
    }

    public void setTxnTimedOut(int isTimedout) {
        this.txn_timedout = isTimedout;
    }

    public int getTxnTimedOut() {
        return this.txn_timedout;
    }

    public Map<Integer, ConnectionInfo> getConnectionUnReturned() {
        return connectionUnreturned;
    }

    public void setConnectionUnreturned(Map<Integer, ConnectionInfo> connectionUnReturned) {
        this.connectionUnreturned = connectionUnReturned;
    }

    public Map<Issue, PayLoadValue> getIssueVsValue() {
        return issueVsValue;
    }

    /**
     * A second addIssue for the same issue replaces the value stored for it.
     */
    public void addIssue(Issue issue, PayLoadValue value) {
        this.issueVsValue.put(issue, value);
    }

    /**
     * Returns false when the issue was already recorded for this request.
     */
    boolean addCallIssues(Issue issue) {
        return this.callIssues.add(issue);
    }

    public boolean isSampled() {
        return isSampled;
    }

    public void setIsSampled(boolean sampled) {
        this.isSampled = sampled;
    }


    public void setBlockedCount(long blockedCount) {
        this.blockedCount = blockedCount;
    }

    /**
     * synchronized, so among concurrent callers only the first gets true; every later call returns
     * false.
     */
    public synchronized boolean markAsSent() {
        if (sentToServer) {
            return false;
        }
        sentToServer = true;
        return sentToServer;
    }


    /**
     * An earlier transaction with the same id is replaced, because the map is keyed by id.
     */
    public void startTransaction(long txnId) {
        try {
            TxnVO txn = new TxnVO(txnId);
            this.idVsTransaction.put(txnId, txn);
            txn.start();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while starting transaction", e);
        }
    }

    /**
     * Unknown ids are ignored. The transaction is removed unless it ended with a non-SUCCESSFULL
     * status while callArray was within its limit; a kept transaction later adds its issue
     * constant in getIssueParams.
     */
    public void finishTransaction(long txnId, int status) {
        try {
            TxnVO txn = this.idVsTransaction.get(txnId);
            if (txn == null) {
                return;
            }
            txn.finish(status, callArray.getIndex());
            if (!isProblematicTransaction(txn) || callArray.isLimitExceeded()) {
                this.idVsTransaction.remove(txnId);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while finishing transaction", e);
        }
    }

    public Map<Long, TxnVO> getIdVsTransaction() {
        return this.idVsTransaction;
    }

    public void setIdVsTransaction(Map<Long, TxnVO> map) {
        this.idVsTransaction = map;
    }

    private boolean isProblematicTransaction(TxnVO txn) {
        // Problematic means any status ordinal other than SUCCESSFULL's.
        if (txn.getStatus() == TxnVO.transactionStatus.SUCCESSFULL.ordinal()) {
            return false;
        }
        return true;
    }

    @Deprecated
    public String getIP() {
        return "";
    }

    @Deprecated
    public String getPort() {
        return "";
    }

    @Deprecated
    public void setIP(String ip) {
    }

    @Deprecated
    public void setPort(String port) {

    }

    @Deprecated
    public void setBytesIn(long bytesIn) {
        // A zero value leaves the current Rx total as it is, so loadValues keeps an existing total
        // when BYTES_IN is absent and the default of 0 is passed.
        if (bytesIn == 0) {
            return;
        }
        setRx(bytesIn);
    }

    @Deprecated
    public void setBytesOut(long bytesOut) {
        // As with setBytesIn, zero leaves the Tx total as it is.
        if (bytesOut == 0) {
            return;
        }
        setTx(bytesOut);
    }

    @Deprecated
    public long getBytesIn() {
        return getRx();
    }


    @Deprecated
    public long getBytesOut() {

        return getTx();
    }

    @Deprecated
    public void setSQLBytesRead(long sqlBytesIn) {
    }

    @Deprecated
    public long getSQLBytesRead() {
        return -1;
    }

    @Deprecated
    public void setSQLBytesWritten(long sqlBytesOut) {
    }

    @Deprecated
    public long getSQLBytesWritten() {
        return -1;
    }

    @Deprecated
    public void addSQLBytesIn(long sqlBytesIn) {
    }

    @Deprecated
    public void addSQLBytesOut(long sqlBytesOut) {
    }

    @Deprecated
    public String getReffererURL() {
        return "";
    }

    @Deprecated
    public void setReferrerURL(String url) {

    }

    @Deprecated
    public long getWaitedTime() {

        return -1;
    }

    @Deprecated
    public void setWaitedTime(long waitedTime) {

    }

    @Deprecated
    public long getBlockedTime() {

        return -1;
    }

    @Deprecated
    public void setBlockedTime(long blockedTime) {

    }

    public long getMemoryAllocated() {
        return this.memoryAllocated;
    }

    public void setMemoryAllocated(long allocatedMemory) {
        this.memoryAllocated = allocatedMemory;
    }

    public long getInitialMemoryAllocated() {
        return this.initialMemoryAllocated;
    }

    public void setInitialMemoryAllocated(long initialAllocatedMemory) {
        this.initialMemoryAllocated = initialAllocatedMemory;
    }


    public void setThreadID(long threadID) {
        this.threadId = threadID;
    }


    public long getThreadID() {
        return this.threadId;
    }

    public void setReqChain(String chain) {
        this.chain = chain;
    }


    public String getReqChain() {
        return this.chain;
    }

    public void setCustomField1(long id) {
        this.customField1 = id;
    }

    public long getCustomField1() {
        return this.customField1;
    }

    public void setCustomField2(long id) {
        this.customField2 = id;
    }

    public long getCustomField2() {
        return this.customField2;
    }


    public void setLogId(long logId) {
        this.logId = logId;
    }

    public long getLogId() {
        return this.logId;
    }

    public int getURLHash() {
        return this.urlHash;
    }

    public long getURLHashCode() {
        return this.urlHashCode;
    }


    public boolean getHoldQueries() {
        return this.holdQueries;
    }

    public void setHoldQueries(boolean holdQueries) {
        this.holdQueries = holdQueries;
    }

    public boolean hasCallFailure() {
        return this.hasCallFailure;
    }

    public void setHasCallFailure(boolean hasCallFailure) {
        this.hasCallFailure = hasCallFailure;
    }


    /**
     * Acts on the thread's current request from InstrumentManager, not on a given instance. It
     * marks that request to be sent and sets its failure status to FAILED_STATUS.
     */
    static void markAsFailed() {
        Request req = InstrumentManager.getCurrentRequest();
        if (req == null) {
            return;
        }
        req.markToSend(true);
        req.setISFailed(FAILED_STATUS);
    }


    /**
     * A stored request type at or beyond the enum's five constants gets an empty result without
     * any threshold lookup; other types use the default thresholds for that type.
     */
    Collection<IssueArray> raiseIssue() {
        Map<CallConf, IssueArray> callVsIssueArray = new IdentityHashMap<>();
        if (_requestType >= requestType.values().length) {
            return callVsIssueArray.values();
        }
        CallThresholds[] callThresholdsArray = Configuration.getDefaultThresholdsByRequestType(_requestType);
        return getIssueArray(callThresholdsArray);
    }

    /**
     * Works like raiseIssue() but takes the thresholds from the given IssueThresholds.
     */
    public Collection<IssueArray> raiseIssue(IssueThresholds issueThresholds) {
        Map<CallConf, IssueArray> callVsIssueArray = new IdentityHashMap<>();
        if (_requestType >= requestType.values().length) {
            return callVsIssueArray.values();
        }
        CallThresholds[] callThresholdsArray = issueThresholds.getThresholdsByRequestType(_requestType);
        return getIssueArray(callThresholdsArray);
    }

    /**
     * For each CallConf in the summary, picks that call's thresholds by the CallConf's own index
     * and tests each non-null threshold against the call's stats. The IssueArray is created on the
     * first exceeded threshold, so calls that exceed none are absent from the result. Keys compare
     * by identity, so two equal but distinct CallConf objects get separate entries.
     */
    private Collection<IssueArray> getIssueArray(CallThresholds[] callThresholdsArray) {
        Map<CallConf, IssueArray> callVsIssueArray = new IdentityHashMap<>();
        CallSummary callSummary = getCallSummary();

        for (CallConf callConf : callSummary.getCallVsSummary().keySet()) {
            int idxInCallThresArray = callConf.getIndexInCallThresholdsArray();
            CallThresholds callThresholds = callThresholdsArray[idxInCallThresArray];
            // A null slot means this kind of call has no thresholds for the request type.
            if (callThresholds == null) {
                continue;
            }
            IssueArray issueStats = null;
            ArrayWrapper callStats = callSummary.getCallStats(callConf);

            Threshold thresholds[];
            Threshold threshold;
            ParamConf paramConf;

            thresholds = callThresholds.getThresholds();

            for (int index = 0; index < thresholds.length; index++) {
                threshold = thresholds[index];
                if (threshold == null) {
                    continue;
                }
                if (threshold.isThresholdLevelExceeded(callStats)) {
                    if (issueStats == null) {
                        // The short array has one slot per parameter of the call.
                        issueStats = new IssueArray(new short[callConf.getNoOfParams()], callConf.getCallId());
                        callVsIssueArray.put(callConf, issueStats);
                    }
                    paramConf = threshold.getParamConf();
                    issueStats.addIssue(paramConf.getIssueId());
                }
            }
        }
        return callVsIssueArray.values();
    }

    @Override
    protected void updateValuesInArray(ArrayWrapper reqStats) {
        reqStats.add(0, getRx());
        reqStats.add(1, getTx());
        reqStats.add(2, getDuration());
        reqStats.add(3, 1L);
        reqStats.add(4, getCpuTime());
        reqStats.add(5, getISFailed());
        reqStats.add(6, getMemoryAllocated());
    }


    @Override
    protected Map<Integer, Long> getCallStats() {
        Map<Integer, Long> map = new HashMap<>();
        map.put(0, getRx());
        map.put(1, getTx());
        map.put(2, getDuration());
        map.put(3, 1L);
        map.put(4, getCpuTime());
        map.put(5, Long.valueOf(getISFailed()));
        map.put(6, getMemoryAllocated());
        return map;
    }


    @Override
    public void complete() {
        try {
            MIIOAnalytics.removeReqThreadLocal();
            computeCpuTimeAndMemoryAllocated();
            if (checkReqFailed())
                markAsFailed();
            CallReferenceHandler.removeThreadLocal();
            super.complete();
            // Payloads for the calls made before hasCrossedSF() are sent only when PAYLOAD_ENABLED
            // reads as 1.
            if (Configuration.getFromConstantMap(Configuration.Constants.PAYLOAD_ENABLED, 1).intValue() == 1) {
                sendPayLoadForCallsBeforeSF();
            }
            // The tracing slot is freed only after super.complete has run.
            reqTracing.deleteRequest(this.position);
            InstrumentManager.sendLogParams(null);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while completing request", e);
        }

    }

    @Override
    public void complete(Throwable exc) {
        try {
            markAsFailed();
            super.complete(exc);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while completing request with exception", e);
        }
    }

    /**
     * Walks the calls in callArray order and stops at the first whose number exceeds
     * callsBeforeSF. That cut-off is set by hasCrossedSF() and otherwise stays 0. Each earlier
     * call generates its issues against this request and queues them together with its payload.
     */
    void sendPayLoadForCallsBeforeSF() {
        Iterator<Call> remoteCalls = getRemoteCalls();
        while (remoteCalls.hasNext()) {
            Call call = remoteCalls.next();
            if (call.getCallNo() > callsBeforeSF) {
                break;
            }
            Map<Issue, PayLoadValue> issueVsValue = call.generateIssuesAndAddToQueue(this);
            call.addPayLoadToQueue(issueVsValue, this);
        }
    }

    @Override
    protected void updateSummaryAndUrlMetrics(Request req) throws Exception {
        String urlStr = getURL();
        if (urlStr == null) {
            return;
        }
        if (!hasCrossedSF) {
            urlStr = "FAILURE_IN_SECURITY_FILTER";
            MetricsHandler.addURLStatsForCallsBeforeSecurityFilter(this, urlStr);
        }
        CallSummary callSummary = getCallSummary();
        ArrayWrapper callStats = callSummary.getCallStats(getCallConf());
        updateValuesInArray(callStats);

        isRequestEligibleToSend = Configuration.isRequestEligibleToSend(req);
        setHasIssue(isRequestEligibleToSend);
        MetricsHandler.onReqComplete(this, urlStr);
    }

    /**
     * True only for web requests whose failure status equals SECURITY_FAILED_STATUS (5).
     */
    public boolean isSecurityFailure() {
        return getRequestType() == requestType.WEB_REQUEST.ordinal() && getISFailed() == SECURITY_FAILED_STATUS;
    }

    void freeMemorySlot() {
        reqTracing.deleteRequest(this.position);
    }


    /**
     * Statuses 500 to 507, except 503, count as failures. For example, 502 gives true, while 503,
     * 508 and the default -1 give false.
     */
    public boolean checkReqFailed() {
        return getResponseStatus() >= 500 && getResponseStatus() != 503 && getResponseStatus() < 508;
    }

    /**
     * Returns early when there is no dispatcher, histograms are disabled, or the request failed or
     * hung. Otherwise it queues one ParamVO tagged with the request's URL and start time.
     */
    static void sendHistogram(HistogramDispatcher dispatcher, String module, String entity, String category, Long value, Request request) {
        if (dispatcher == null || !enableHistogram || request.getISFailed() == Request.FAILED_STATUS || request.getISFailed() == Request.HANGED_STATUS) {
            return;
        }
        ParamVO vo = new ParamVO(module, request.getURL(), entity, category, request.getStartTime(), value);
        dispatcher.add(vo);
    }


    @Override
    protected String getDestination() {
        if (InstrumentManager.getEncryptedIpPort() == null) {
            return null;
        }
        return "$" + getURL();
    }

    /**
     * Removing an id that is absent or was already returned has no effect.
     */
    public void connectionReturned(Integer connectionId) {
        this.connectionUnreturned.remove(connectionId);
    }

    public void canBeInstrumented(boolean instrument) {
        this.canBeInstrumented = instrument;
    }

    public void setSendURLMetrics(boolean sendURLMetrics) {
        this.sendURLMetrics = sendURLMetrics;
    }

    /**
     * Integer keys shared by asMap, loadValues and getIssueParams. loadValues reads values back
     * under the same numbers that asMap writes, so the two must stay in step.
     */
    static class RequestMarshallerUtil {
        public final static Integer USERID = 1;
        public final static Integer RESPONSE_STATUS = 2;
        public final static Integer REQ_URL = 3;
        public final static Integer CPUTIME = 11;
        public final static Integer USERCPUTIME = 12;
        public final static Integer WAITEDCOUNT = 13;
        public final static Integer BLOCKEDCOUNT = 14;
        public final static Integer WAITEDTIME = 15;
        public final static Integer BLOCKEDTIME = 16;
        public final static Integer THREADID = 17;
        public final static Integer IP = 18;
        public final static Integer PORT = 19;
        public final static Integer REQUEST_TYPE = 20;
        public final static Integer NO_OF_REMOTE_CALLS = 21;
        public final static Integer REFERRER_URL = 22;
        public final static Integer REQ_CHAIN = 23;
        public final static Integer THREAD_DUMP = 24;
        public final static Integer IAM_ID = 25;
        public final static Integer MEMORY_ALLOCATED = 26;
        public final static Integer BYTES_IN = 27;
        public final static Integer BYTES_OUT = 28;
        public final static Integer SQL_BYTES_IN = 29;
        public final static Integer SQL_BYTES_OUT = 30;
        public final static Integer TXN_TIMED_OUT = 31;
        public final static Integer CUSTOM_FIELD1 = 32;
        public final static Integer LOG_ID = 33;
        public final static Integer NO_OF_CONNECTIONS_UNRETURNED = 34;
        public static final Integer ORG_ID = 35;
        public final static Integer HAS_CALL_FAILURE = 36;
        public static final Integer HAS_TXN_TIMEDOUT = 37;
        public static final Integer HAS_TXN_ROLLEDBACK = 38;
        public static final Integer HAS_TXN_INCOMPLETE = 39;
        public static final Integer URLGROUP_NAME = 40;
        public static final Integer NO_OF_IAM_CALLS = 41;

    }

    @Override
    public void loadValues(Map map) {
        super.loadValues(map);
        setUserId(getAsLong(map, RequestMarshallerUtil.USERID, 0L));
        setResponseStatus(getAsInt(map, RequestMarshallerUtil.RESPONSE_STATUS, -1));
        setCpuTime(getAsLong(map, RequestMarshallerUtil.CPUTIME, 0L));
        setRequestType(getAsInt(map, RequestMarshallerUtil.REQUEST_TYPE, 0));
        setNoOfRemoteCalls(getAsInt(map, RequestMarshallerUtil.NO_OF_REMOTE_CALLS, 0));
        setReqChain((String) map.get(RequestMarshallerUtil.REQ_CHAIN));
        setThreadID(getAsInt(map, RequestMarshallerUtil.THREADID, 0));
        setIAMId(getAsLong(map, RequestMarshallerUtil.IAM_ID, 0L));
        setOrgId(getAsLong(map, RequestMarshallerUtil.ORG_ID, 0L));
        setMemoryAllocated(getAsLong(map, RequestMarshallerUtil.MEMORY_ALLOCATED, 0L));
        setBytesIn(getAsLong(map, RequestMarshallerUtil.BYTES_IN, 0L));
        setBytesOut(getAsLong(map, RequestMarshallerUtil.BYTES_OUT, 0L));
        setTxnTimedOut(getAsInt(map, RequestMarshallerUtil.TXN_TIMED_OUT, 0));
        setCustomField1(getAsLong(map, RequestMarshallerUtil.CUSTOM_FIELD1, 0L));
        setLogId(getAsLong(map, RequestMarshallerUtil.LOG_ID, 0L));
        setURL((String) map.get(RequestMarshallerUtil.REQ_URL));
        setHasCallFailure(getAsBoolean(map, RequestMarshallerUtil.HAS_CALL_FAILURE, false));
        setUrlGroupName((String) map.get(RequestMarshallerUtil.URLGROUP_NAME));
    }

    @Override
    public Map<Object, Object> asMap() {
        Map<Object, Object> requestMap = super.asMap();
        requestMap.put(RequestMarshallerUtil.USERID, getUserid());
        requestMap.put(RequestMarshallerUtil.REQUEST_TYPE, getRequestType());
        requestMap.put(RequestMarshallerUtil.RESPONSE_STATUS, getResponseStatus());
        requestMap.put(RequestMarshallerUtil.REQ_URL, getURL() == null ? "" : getURL());
        requestMap.put(RequestMarshallerUtil.CPUTIME, getCpuTime());
        requestMap.put(RequestMarshallerUtil.THREADID, getThreadID());
        requestMap.put(RequestMarshallerUtil.IAM_ID, getIAMId());
        requestMap.put(RequestMarshallerUtil.ORG_ID, getOrgId());
        requestMap.put(RequestMarshallerUtil.MEMORY_ALLOCATED, getMemoryAllocated());
        requestMap.put(RequestMarshallerUtil.REQ_CHAIN, getReqChain());
        requestMap.put(RequestMarshallerUtil.NO_OF_REMOTE_CALLS, getNoOfRemoteCalls());
        requestMap.put(RequestMarshallerUtil.TXN_TIMED_OUT, getTxnTimedOut());
        requestMap.put(RequestMarshallerUtil.CUSTOM_FIELD1, getCustomField1());
        requestMap.put(RequestMarshallerUtil.LOG_ID, getLogId());
        requestMap.put(RequestMarshallerUtil.NO_OF_CONNECTIONS_UNRETURNED, connectionUnreturned.size());
        requestMap.put(RequestMarshallerUtil.HAS_CALL_FAILURE, hasCallFailure());
        requestMap.put(RequestMarshallerUtil.URLGROUP_NAME, getUrlGroupName());
        return requestMap;
    }

    @Override
    public Map<Object, Object> getIssueParams() {
        Map<Object, Object> requestMap = super.getIssueParams();
        requestMap.put(RequestMarshallerUtil.CPUTIME, getCpuTime());
        requestMap.put(RequestMarshallerUtil.MEMORY_ALLOCATED, getMemoryAllocated());
        requestMap.put(RequestMarshallerUtil.NO_OF_REMOTE_CALLS, getNoOfRemoteCalls());
        requestMap.put(RequestMarshallerUtil.TXN_TIMED_OUT, getTxnTimedOut());
        requestMap.put(RequestMarshallerUtil.NO_OF_CONNECTIONS_UNRETURNED, connectionUnreturned.size());
        for (Long id : this.idVsTransaction.keySet()) {
            requestMap.put(this.idVsTransaction.get(id).getIssueConstant(), 1L);
        }
        requestMap.put(RequestMarshallerUtil.NO_OF_IAM_CALLS, getNoOfIAMCalls());
        return requestMap;
    }

    @Override
    public String toString() {
        return "Request URL : " + getURL() + " bytes in : " + getBytesIn() + " bytes out : " + getBytesOut();
    }

    /**
     * Element order must match fieldSize; a null URL is shown as NotSet.
     */
    private String[] asStringArray() {

        String url = null;
        if (this.url == null) {
            url = "NotSet";
        } else {
            url = this.url;
        }
        return new String[]{String.valueOf(getRequestType()), String.valueOf(userid), String.valueOf(iamId), String.valueOf(startTime), url};
    }

    /**
     * Builds a $-separated record that starts with 1 and ends with a trailing $. For example, type
     * 1, userid 7, iamId 0, startTime 1000, Rx 10, Tx 20 and URL /a give 1$1$7$0$1000$10$20$/a$.
     */
    StringBuilder getAsBuilder() {

        StringBuilder builder = new StringBuilder();
        String delimiter = "$";
        builder.append("1");
        builder.append(delimiter);
        String url = null;
        if (this.url == null) {
            url = "NotSet";
        } else {
            url = this.url;
        }
        builder.append(String.valueOf(getRequestType()));
        builder.append(delimiter);
        builder.append(String.valueOf(userid));
        builder.append(delimiter);
        builder.append(String.valueOf(iamId));
        builder.append(delimiter);
        builder.append(String.valueOf(startTime));
        builder.append(delimiter);
        builder.append(getRx());
        builder.append(delimiter);
        builder.append(getTx());
        builder.append(delimiter);
        builder.append(url);
        builder.append(delimiter);
        return builder;
    }

    public CallSummary getCallSummary() {
        return this.callSummary;
    }

    void setCallSummary(CallSummary summary) {
        this.callSummary = summary;
    }


    /**
     * Returns the request's URL, org id and IAM id; zero ids are given as null.
     */
    public Map<String, Object> getDetailsForConnection() {
        Map<String, Object> reqDetails = new HashMap<>();
        reqDetails.put("URL", this.getURL());
        reqDetails.put("ORG_ID", getOrgId() == 0 ? null : getOrgId());
        reqDetails.put("IAM_ID", getIAMId() == 0 ? null : getIAMId());
        return reqDetails;
    }

}
