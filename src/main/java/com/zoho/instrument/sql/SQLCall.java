/*
 * Records one SQL statement execution as a call. It is built through newInstance, timed between
 * start and complete, and carries the query text, destination cluster address, user, row and byte
 * counts and, when memory monitoring is on, the bytes the thread allocated during the call.
 * complete() takes the memory delta, copies the current transaction id and marks the call skipped
 * if that transaction timed out. It then runs the base completion and finally trims the query
 * against the request's size budget. Skipped calls are left out of destination summary updates,
 * the completion hook and issue generation. asMap and loadValues use the same SQLMarshallerUtil
 * keys, so a call can be written out and rebuilt.
 */
package com.zoho.instrument.sql;

import com.zoho.instrument.ArrayWrapper;
import com.zoho.instrument.Call;
import com.zoho.instrument.Configuration;
import com.zoho.instrument.Destination;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Issue;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.PayLoadValue;
import com.zoho.instrument.Request;
import com.zoho.instrument.RequestSubscriber;
import com.zoho.instrument.TxnVO;
import com.zoho.instrument.memory.MemoryAllocation;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class SQLCall extends Call {

  /**
   * Read once, when the class loads, from the JVM system property named after this class plus
   * ".enableMemory"; while it is false, computeMemoryAllocated returns at once and memoryAllocated
   * stays 0.
   */
  private static boolean memory_monitoring_enabled= Boolean.getBoolean(SQLCall.class.getName()+".enableMemory");
  /**
   * Captured when the call object is constructed, so memory figures are read for the creating
   * thread's id even if start or complete later run on another thread.
   */
  private Thread currentThread=Thread.currentThread();
  private int rowsIterated;
  /**
   * Starts at 0 but can become null through setRowsUpdated or through loadValues when the map has
   * no ROWS_UPDATED entry.
   */
  private Long rowsUpdated=0L;
  private String query;
  private String clusterIp;
  private long userId;
  private long memoryAllocated;
  private long pyConnID;
  private MeteredSocket mSocket;
  private long bytesread;
  private long bytesWritten;
  private Long transactionId;
  /**
   * Set by addReqFields during complete; when true, the overridden summary, completion and issue
   * methods below return early.
   */
  private boolean skipCall=false;

  private static Logger logger = Logger.getLogger(SQLCall.class.getName());
  
  /**
   * Prefer {@link #newInstance(long, String, String, Long, String)} for creating calls.
  */
  public SQLCall(){
    // The class code is only the default type; the newer newInstance replaces it when the display
    // name maps to a known code.
    setCallType(ObjectMapper.getCodeForClass(SQLCall.class));
  }
  
  @Override
  /**
   * Call this On Start of the sql execution request (before execution)
   */
  public void start(){
    super.start();
    // At this point memoryAllocated is still 0, so this stores the thread's total allocated bytes
    // as a baseline for the delta taken in complete.
    computeMemoryAllocated();
  }
  
  
  

  /**
   * @deprecated {@link #newInstance(long, String, String, Long, String)} should be used
   */
  @Deprecated()
  /**
   * Use this on start of the call
   * @param meteredSocket
   * @param query
   * @param clusterIp
   * @param userId
   */
  public static SQLCall newInstance(MeteredSocket meteredSocket,String query,String clusterIp,Long userId){
	SQLCall sqlCall=new SQLCall();
	sqlCall.setQuery(query);
	sqlCall.setClusterIP(clusterIp);
	sqlCall.setUserId(userId);
	sqlCall.mSocket=meteredSocket;
	sqlCall.setMethodEntryType(Call.METHOD_ENTRY.MULTI);
	return sqlCall;
  }
  
  
  /**
   * Use this on start of the call
   * @param pyConnID
   * @param query
   * @param clusterIp
   * @param userId
   * @param callDisplayName name to be used in display
   */
  public static SQLCall newInstance(long pyConnID, String query, String clusterIp, Long userId, String callDisplayName) {
	SQLCall sqlCall = new SQLCall();
	
	// A null display name or one with no mapped code keeps the class default type set by the
	// constructor.
	if(callDisplayName!=null) {
	  String callCode = ObjectMapper.getCodeForName(callDisplayName);
	  if(callCode!=null) {
	    sqlCall.setCallType(callCode);
	  }
	}
	
    sqlCall.pyConnID=pyConnID;
	sqlCall.setQuery(query);
	sqlCall.setClusterIP(clusterIp);
	sqlCall.setUserId(userId);
	sqlCall.setMethodEntryType(Call.METHOD_ENTRY.MULTI);
	return sqlCall;
  }
  
  
  /**
   * Call this within after next() is invoked on the resultCursor
   */
  public void setNoOfRowsIterated( int rowsIterated){
	this.rowsIterated=rowsIterated;
  }
  
  /**
   * Call this within after executeUpdate() is invoked on statement
   */
  public void setRowsUpdated( Long rowsUpdated){
	this.rowsUpdated=rowsUpdated;
  }
  
  
  /**
   * Set the query String
   * @param query
   */
  public void setQuery(String query){
	this.query=query;
  }
  
  /**
   * Does nothing outside a request. Listeners, if registered, receive the full query before the
   * size check runs. The query must be non-null here because its length is read.
   */
  public void checkAndSetQueryIfEligibleToSend() {

    Request req = InstrumentManager.getCurrentRequest();

    if (req == null) {
      // not a part of request
      return;
    }
    
    if(RequestSubscriber.getISListenerRegistered()) {
      // send to listener
      SQLHandler.sendQueryToListener(this);
    }

    // Example: with 9,990 already counted, a 20-character query and a limit of 10,000, the total
    // is 10,010, over the limit. The query becomes "-" and the counter becomes 9,991.
    int totalDataSize = req.currentDataSize+ query.length();

    // keep the query only while the size limit allows it and queries are not held
    int QUERY_DATA_SIZE = Configuration.getFromConstantMap(Configuration.Constants.METRIC_DATA_SIZE).intValue();
    if (totalDataSize<=QUERY_DATA_SIZE && !req.getHoldQueries() ) {
      req.currentDataSize = totalDataSize;
    } else {
      setQuery("-");
      // The replacement "-" is one character long, so the counter grows by exactly one.
      req.currentDataSize++;
    }
  }
  
  public void setClusterIP(String clusterIP){
	this.clusterIp=clusterIP;
  }
  
  public String getClusterIp() {
	return clusterIp;
  }
  
  public void setUserId(long userID){
	this.userId=userID;
  }
  
  public Number getUserId(){
	return userId;
  }
  
  public String getQuery() {
	return query;
  }
  
  public void setMemoryAllocated(long memoryAllocated) {
	this.memoryAllocated = memoryAllocated;
  }
  
  public long getMemoryAllocated() {
	return memoryAllocated;
  }
  
  public int getNoOfRowsIterated() {
    return rowsIterated;
  }
  
  public Long getRowsUpdated() {
    return rowsUpdated;
  }
  
  public void computeMemoryAllocated() {
    if(!memory_monitoring_enabled) {
      return ;
    }

    // The first call stores the baseline and the second subtracts it; e.g. 5,000 bytes at start
    // and 12,000 at complete leaves 7,000.
    setMemoryAllocated(MemoryAllocation.getAllocatedBytes(currentThread.getId()) - getMemoryAllocated());
  }
  
  
  @Override
  protected String getDestination(){
	return getClusterIp();
  }
  
  public void setBytesRead(long bytesRead){
	this.bytesread=bytesRead;
  }
  
  public void setBytesWritten(long bytesWritten){
	this.bytesWritten=bytesWritten;
  }

  public long getBytesRead(){
	return bytesread;
  }
  
  public long getBytesWritten(){
	return bytesWritten;
  }
  
  public Long getTransactionId() {
    return transactionId;
  }

  public void setTransactionId(Long transactionId) {
    this.transactionId = transactionId;
  }
  
  public boolean skipCall() {
    return skipCall;
  }

  public void setSkipCall(boolean skipCall) {
    this.skipCall = skipCall;
  }
  
  /**
   * Without a current request, the transaction id and skip flag keep their previous values.
   */
  private void addReqFields() {
    
    Request request = InstrumentManager.getCurrentRequest();
    
    if(request==null) {
      return;
    }
    setTransactionId(request.getCurrentTxnId());
    setSkipCall(hasTxnTimedOut(this.getTransactionId()));
  }

  
  @Override
  protected void updateValuesInArray(ArrayWrapper sqlStats) {
    // Slots 0–2 keep running maxima of rx, tx and duration, and slots 3–5 keep their sums. Slot 6
    // counts calls, slot 7 adds the failure flag, slot 8 adds 1 only when the call did not fail,
    // and slot 9 keeps the largest row count. A failed call adds 1 to slot 7 and 0 to slot 8.
    sqlStats.setMax(0,this.getRx());
    sqlStats.setMax(1,this.getTx());
    sqlStats.setMax(2,this.getDuration());
    sqlStats.add(3,this.getRx());
    sqlStats.add(4,this.getTx());
    sqlStats.add(5,this.getDuration());
    sqlStats.add(6,1L);
    sqlStats.add(7, this.getISFailed());
    sqlStats.add(8, this.getISFailed()==1? 0L:1L);
    sqlStats.setMax(9,this.rowsIterated);
  }

  @Override
  protected void updateValuesInDestSummArray(ArrayWrapper sqlStats) {

    if(skipCall()) {
      return;
    }
    updateValuesInArray(sqlStats);
  }

  @Override
  protected void uponCallComplete(Call call, Request req,
      Destination destination, boolean isNewDest) {

    if(skipCall()) {
      return ;
    }

    super.uponCallComplete(call, req, destination, isNewDest);
  }

  @Override
  protected Map<Issue, PayLoadValue> generateIssuesAndAddToQueue(Request req) {

    if (skipCall()) {
      return null;
    }

    return super.generateIssuesAndAddToQueue(req);
  }

  @Override
  protected String convertArrayToString(Object[] objectArray, int noOfLinesToSkip) {
    // Adds two to whatever skip count the caller asks for before delegating.
    return super.convertArrayToString(objectArray, noOfLinesToSkip + 2);
  }

  /**
   * Returns true only when the current request holds a transaction with this id whose status
   * equals the TIMEDOUT ordinal. A missing request, a null id or an unknown id all give false.
   */
  static boolean hasTxnTimedOut(Long txnId) {

    Request req = InstrumentManager.getCurrentRequest();

    if(req == null || txnId == null) {
      return false;
    }

    Map<Long, TxnVO> idVsTxn = req.getIdVsTransaction();

    TxnVO txnVO = idVsTxn.get(txnId);

    if(txnVO != null && txnVO.getStatus() == TxnVO.transactionStatus.TIMEDOUT.ordinal()) {
      return true;
    }

    return false;
  }
  

  @Override
  protected Map<Integer,Long> getCallStats(){
	// Keys match the slot numbers in updateValuesInArray for rx, tx, duration, failure and rows
	// iterated.
	Map<Integer,Long> map = new HashMap<Integer, Long>();
	map.put(0, this.getRx());
	map.put(1,this.getTx());
	map.put(2,this.getDuration());
	map.put(7,(long)this.getISFailed());
	map.put(9, (long)this.rowsIterated);
	return map;
  }
  
    
  /**
   * Integer keys for this call's fields in the marshalled map; SQLObject adds its own keys from 11
   * upward into the same map.
   */
  static class SQLMarshallerUtil{
    static final Integer CLUSTER_IP=1;
    static final Integer QUERY=2;
    static final Integer ROWS_ITERATED=3;
    static final Integer USER_ID=4;
    static final Integer MEMORY_ALLOCATED=5;
    static final Integer BYTES_READ=6;
    static final Integer BYTES_WRITTEN=7;
    static final Integer TXN_ID=8;
    static final Integer PHYSICAL_CONNECTION_ID=9;
    static final Integer ROWS_UPDATED=10;
  }

  @Override
  public void complete() {

    if (getISCompleted() == 0) {
      // setter has not called start and complete is called (possibly end() called before start())
      return ;
    }

    // compute memory allocated
    computeMemoryAllocated();
    // The skip flag is set before super.complete(), so any overridden hook reached from the base
    // completion already sees it. The query is trimmed only after the base completion.
    addReqFields();
    super.complete();
    checkAndSetQueryIfEligibleToSend();
  }
  
  @Override
  public Map<Object, Object> asMap(){
	Map<Object, Object> sqlMap=super.asMap();
	sqlMap.put(SQLMarshallerUtil.CLUSTER_IP, getClusterIp());
	sqlMap.put(SQLMarshallerUtil.QUERY, getQuery());
	sqlMap.put(SQLMarshallerUtil.ROWS_ITERATED, getNoOfRowsIterated());
	sqlMap.put(SQLMarshallerUtil.USER_ID, getUserId());
	sqlMap.put(SQLMarshallerUtil.MEMORY_ALLOCATED, getMemoryAllocated());
	sqlMap.put(SQLMarshallerUtil.BYTES_READ, getBytesRead());
	sqlMap.put(SQLMarshallerUtil.BYTES_WRITTEN,getBytesWritten());
	sqlMap.put(SQLMarshallerUtil.TXN_ID, getTransactionId());
	sqlMap.put(SQLMarshallerUtil.PHYSICAL_CONNECTION_ID, pyConnID);
	sqlMap.put(SQLMarshallerUtil.ROWS_UPDATED, rowsUpdated);
	return sqlMap;
  }
  
  @Override
  public Map<Object, Object> payLoadAsMap(){
	// Only the cluster address and query are added to the base payload, unlike asMap.
	Map<Object, Object> sqlMap=super.payLoadAsMap();
	sqlMap.put(SQLMarshallerUtil.CLUSTER_IP, getClusterIp());
	sqlMap.put(SQLMarshallerUtil.QUERY, getQuery());
	return sqlMap;
  }
  
  @Override
  public void loadValues(Map map){
	super.loadValues(map);
	this.setNoOfRowsIterated(getAsInt(map,SQLMarshallerUtil.ROWS_ITERATED,0));
	this.setUserId(getAsLong(map, SQLMarshallerUtil.USER_ID,0L));
	this.setMemoryAllocated(getAsLong(map, SQLMarshallerUtil.MEMORY_ALLOCATED,0L));
	this.setBytesRead(getAsLong(map, SQLMarshallerUtil.BYTES_READ,0L));
	this.setBytesWritten(getAsLong(map, SQLMarshallerUtil.BYTES_WRITTEN,0L));
	// Defaults to -1 when the map has no transaction id.
	this.setTransactionId(getAsLong(map, SQLMarshallerUtil.TXN_ID,-1L));
	this.setClusterIP((String)map.get(SQLMarshallerUtil.CLUSTER_IP));
	this.setQuery((String)map.get(SQLMarshallerUtil.QUERY));
	this.pyConnID = getAsLong(map, SQLMarshallerUtil.PHYSICAL_CONNECTION_ID, 0L);
	// Stays null when the key is absent instead of falling back to 0, so a missing value survives
	// a write-and-read cycle.
	this.setRowsUpdated(map.get(SQLMarshallerUtil.ROWS_UPDATED) != null ? ((Number)map.get(SQLMarshallerUtil.ROWS_UPDATED)).longValue() : null);
  }
  
  


}
