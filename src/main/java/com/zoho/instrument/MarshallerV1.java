/*
 * Converts the agent's metric objects to and from nested maps keyed by small integer tags, and
 * converts those maps to and from MessagePack values. On the sending side, marshall picks an
 * encoder by runtime type. Each encoder lays records out at consecutive integer keys and stores
 * their count and a DATA_TYPE tag; for requests, stats, histograms and tracker data it also
 * replaces repeated values with numeric ids collected in a PAY_LOAD map. packMap or toValue then
 * writes the map out. On the receiving side, unmarshall turns a MapValue into plain Java objects
 * and unmarshallMap reads DATA_TYPE to pick the decoder, which inverts the payload map and reads
 * records back by position; both sides must agree on the tag constants and key layout.
 */
package com.zoho.instrument;

import com.zoho.instrument.event.Event;
import com.zoho.instrument.event.EventHandler;
import com.zoho.instrument.ma.TrackerData;
import com.zoho.instrument.ma.TrackerDataStore;
import com.zoho.instrument.sql.SQLObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MIIOAnalytics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ArrayValue;
import org.msgpack.value.MapValue;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;

/**
 * All members are static and there is no per-instance state; the only shared mutable field is the
 * port read once when the class loads.
 */
public class MarshallerV1 {
		
 
	
	/**
	 * The negative constants are control keys inside a marshalled map (counts, the DATA_TYPE tag
	 * and its values, payload maps); being below zero, they cannot clash with record keys, which
	 * start at 1, ISSUE_PREFIX or CALL_PREFIX.
	 */
	static final Integer NO_OF_REQ = -1;
	static final Integer CPU_CALL = -4;
	
	/**
	 * This and the other type constants are the values stored under DATA_TYPE; unmarshallMap
	 * compares them by intValue to choose a decoder.
	 */
	static final Integer REQ_DATA_TYPE = -5;
	static final Integer PARAM_METRIC_TYPE = -6;
	static final Integer APPINST_DATA_TYPE = -7;
	static final Integer NO_OF_METRICS =-8;
	static final Integer DATA_TYPE = -10;
	
	static final Integer PAY_LOAD = -12;
	
	static final Integer HISTOGRAM_DATA_TYPE = -13;
	
	
	/**
	 * Base key for the entries of a request map: call records start here, and connection leaks,
	 * IP-port records and transactions follow at the next free keys.
	 */
	static final Integer CALL_PREFIX = 150;
	/**
	 * METR_TYPE, HISTOGRAM_TYPE and TRACKER_TYPE are all 1, so records of every list-style type
	 * sit at keys 1 to n, with n stored under NO_OF_METRICS.
	 */
	static final Integer METR_TYPE = 1;
	static final Integer HISTOGRAM_TYPE = 1;
	static final Integer TRACKER_TYPE = 1; 
	static final Integer TD_DATA_TYPE = -3;
	static final Integer IO_ANALYTICS = -15;
	static final Integer VERSION = -16;
	static final Integer TIMESERIES_DATA = -17;
	static final Integer HANGED_THREAD = -18;
	static final Integer QUERY = -19;
	static final Integer LONG_RUNNING_JOBS = -14;
	static final Integer SOCKET_DATA = -20;
	static final Integer EVENTS = -21;
	static final Integer NO_OF_CONN_LEAK = -22;
	static final Integer CALL_SUMMARY = -23;
	static final Integer DEST_SUMMARY = -24;
	/**
	 * Unlike the other tags this is a Short, and a boxed Short key never equals a boxed Integer
	 * key in a Java map, so the two forms are not interchangeable.
	 */
	public static final Short SERVERMETRICS = -25;
	static final Integer ISSUES_COUNT = -26;
	static final Integer CALLPAYLOAD_DATA_TYPE = -27;
	/**
	 * Base key for issue maps in call and request payloads: issue i is stored at 100 + i, and the
	 * count goes under ISSUES_COUNT.
	 */
	static final Integer ISSUE_PREFIX = 100;
	
	
	static final Integer REQUEST_DETAILS = -28;
	static final Integer PROCESS_PAYLOAD = -29;
	static final Integer NO_OF_ISSUES = -30;
	
	
	static final Integer REQ_PAY_LOAD = -32;
	static final Integer REQUEST = -33;
	static final Integer REQUEST_PAYLOAD_DATA_TYPE = -34;
	static final Integer PROCESS_REQPAYLOAD = -35;
	
	static final Integer NO_OF_IPPORTS = -36;
	
	static final Integer NO_OF_TXNS = -37;
	
	
	/**
	 * Extra capacity reserved in getByteArray for the type prefix written before the data.
	 */
	static final Integer DATA_TYPE_LENGTH = 3;
	/**
	 * Set once in the static block and left null when the system property is absent.
	 */
	private static Integer portNo;
	private static Logger logger;
	
	static {
		// A non-numeric property value makes parseInt throw here, which fails initialization of
		// the whole class.
		String port = System.getProperty("com.zoho.instrument.client.port");
		if(port != null) {
			portNo = Integer.parseInt(port);
		}
		
	 logger = Logger.getLogger(Marshaller.class.getName());
	}
	/**
	 * 
	 * <p> returns the client port configured through the com.zoho.instrument.client.port system property
	 * @return the configured port, or null if the property is not set
	 */
	public static Integer getClientPort() {
		return portNo;
	}
	
	/**
	 * Each element goes through valueToJavaObject, so nested arrays and maps become Lists and
	 * HashMaps recursively.
	 */
	private  static List asArray(ArrayValue arrayValue)
            throws IOException
    {
        List al = new ArrayList();
        for (int i = 0; i < arrayValue.size(); i++) {
            Value val = arrayValue.get(i);
            Object obj  =  valueToJavaObject(val);
            al.add(obj);
        }
        return al;
    }

    /**
     * getKeyValueArray holds keys and values alternately, so the loop steps by two and visits only
     * keys, fetching each value back through the map view. Keys are decoded too, so an integer key
     * becomes an Integer that matches the tag constants; if two decoded keys are equal, the later
     * one wins in the HashMap.
     */
    private  static Map asMap(MapValue mapValue)
            throws IOException
    {
        HashMap finalMap = new HashMap();
        Value[] valueArray = mapValue.getKeyValueArray();
        Object key = null;
        Object value = null;
        for (int i = 0; i < valueArray.length; i++, i++) {
        	Value key_mess = valueArray[i];
        	key  =  valueToJavaObject(key_mess);
        	Value value_mess = mapValue.map().get(key_mess);
        	value  =  valueToJavaObject(value_mess);
            finalMap.put(key , value);
        }
        
      return finalMap;
    }

    private static Map asMap( byte[] rawData )
            throws IOException
    {
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker( rawData );
       
        // Only the first value in the buffer is read, and its top value must be a map; anything
        // else is rejected with an IOException.
        Value value = unpacker.unpackValue();
        if (!value.isMapValue()) {
            throw new IOException("Expected MapValue");
        }
        return asMap(value.asMapValue());
    }

    /**
     * NIL and any type not listed, such as extension values, come back as null.
     */
    private static Object valueToJavaObject( Value value)
            throws IOException
    {
    	 Object obj = null;
          ValueType type = value.getValueType();
            switch( type ) {

      case BOOLEAN:
    	  obj = value.asBooleanValue().getBoolean();
             break;

            case STRING:
            	obj =  value.asStringValue().asString();
                break;

            // Binary data is returned as a UTF-8 String; new String replaces malformed byte
            // sequences rather than throwing, so the raw array is kept only if the charset lookup
            // itself fails.
            case BINARY:
            	byte[] bytes = value.asBinaryValue().asByteArray();
            	try {
            		obj =  new String( bytes, "UTF-8" );
            	}
            	catch(Exception e) {
            		obj = bytes;
            	}
               break;
            case INTEGER:
            	// asLong throws if the integer does not fit in a signed long, so only values
            	// within long range reach the narrowing check below.
            	long longValue = value.asIntegerValue().asLong();
            	obj = longValue;
            	// Values in the int range come back as Integer and others stay Long, so
            	// decoded tags and counts such as -10 or 3 match the Integer keys and (Integer)
            	// casts used here; Integer.equals(Long) is always false.
            	if(longValue <= 2147483647 && longValue >= -2147483648L) {
            		obj = new Integer(""+longValue); 
            	}
            	
               break;

            // Both 32-bit and 64-bit floats come back as Double.
            case FLOAT:
            	obj =  value.asFloatValue().toDouble();
                break;

            case MAP:
            	obj = asMap( value.asMapValue() );
                break;

            case ARRAY:
                obj = asArray( value.asArrayValue() );
                break;
            default:
            	break;
            	 
        }
    
    
      return obj;
    }
  
    /**
     * Builds a MessagePack Value tree: null becomes nil, maps keep their iteration order through
     * LinkedHashMap, lists become arrays, and any type not tested below is sent as its toString
     * text, so it decodes as a String.
     */
    public static Value toValue( Object obj )
    {
        if (obj == null) {
            return ValueFactory.newNil();

        }
        if (obj instanceof Map) {
            Map<?, ?> map = (Map)obj;
            Map<Value, Value> valueMap = new LinkedHashMap<Value, Value>();
            for( Map.Entry<?, ?> entry : map.entrySet() ) {
                
            	valueMap.put(toValue ( entry.getKey() ), toValue( entry.getValue() ));
            }
            return ValueFactory.newMap(valueMap);
            
        }
        if (obj instanceof List) {
        	 List<?> list = (List) obj;
        	 List<Value> valueList = new ArrayList<Value>();
            for (Object row : list) {
                valueList.add(toValue(row));

            }

            return ValueFactory.newArray(valueList);

        }
        if (obj instanceof String ) {
        	 return ValueFactory.newString((String)obj);
        }
        // Integer and Long both become MessagePack integers, and valueToJavaObject returns an
        // Integer for anything in int range, so a small Long does not come back as a Long.
        if (obj instanceof Integer ) {
        	 return ValueFactory.newInteger ((Integer)obj);
        }
        
        if (obj instanceof Long ) {
        	 return ValueFactory.newInteger ((Long)obj);
        }
        
        if( obj instanceof Double ) {
        	 return ValueFactory.newFloat((Double)obj);
        }
        
        if( obj instanceof Float ) {
        	 return ValueFactory.newFloat((Float)obj);
        }
        if( obj instanceof Boolean ) {
       	 return ValueFactory.newBoolean((Boolean)obj);
       }
        
        if( obj instanceof byte[] ) {
       	 return ValueFactory.newBinary((byte[])obj);
       }
        
        
       return  ValueFactory.newString(obj.toString());
    }
    
    /**
     * Writes a map straight to the packer: a header with the entry count, then each key and value.
     * Integer keys are packed as ints so they decode to match the tag constants; every other key
     * is written as its toString text, so a Long key 5L arrives as the string "5".
     */
    @SuppressWarnings("unchecked")
	public static void packMap(MessageBufferPacker packer, Map obj) throws Exception {
    	// A null map is written as nil, not as an empty map.
    	if (obj == null) {
    	    packer.packNil();
    	    return;
    	}
    	 
    	packer.packMapHeader(obj.size());
    	
    	Set keySet =  obj.keySet();
    	for (Object keyObj : keySet) {
    		if (keyObj instanceof Integer) {
    			packer.packInt((Integer)keyObj);
    		}
    		else {
    			packer.packString(keyObj.toString());
    		}
    		
    		Object value = obj.get(keyObj);
    		packValue(packer, value);

    	}
    	
    }

	/**
	 * Chooses the MessagePack form by runtime type, recursing into maps through packMap and into
	 * lists element by element; null is written as nil.
	 */
	private static void packValue(MessageBufferPacker packer, Object value) throws Exception {
		if (value == null) {
		    packer.packNil();
		    return;
		}

		if (value instanceof String) {
		    packer.packString((String)value);
		}
		else if (value instanceof Integer) {
		    packer.packInt((Integer)value);
		}
		else if (value instanceof Long) {
		    packer.packLong((Long)value);
		}
		else if (value instanceof Double) {
		    packer.packDouble((Double)value);
		}
		else if (value instanceof Float) {
		    packer.packFloat((Float)value);
		}
		else if (value instanceof Boolean) {
		    packer.packBoolean((Boolean)value);
		}
		else if (value instanceof byte[]) {
			// The binary header carrying the byte length must precede the raw bytes, or the reader
			// cannot tell where the payload ends.
			byte[] payload = (byte[])value;
		    packer.packBinaryHeader(payload.length);
		    packer.writePayload(payload);
		}
		else if (value instanceof Map) {
		    packMap(packer, (Map)value);
		}
		else if (value instanceof List) {
		    List<?> arr = (List<?>)value;
		    packer.packArrayHeader(arr.size());
		    for (Object element : arr) {
		        packValue(packer, element);
		    }
		}
		else {
		    // Fallback: convert to string
		    packer.packString(value.toString());
		}
	}

	/**
	 * <p> Marshalls the metric object into Map.
	 */
    public static Map marshall(Object metrics) throws Exception{
    	// Dispatches on runtime type; a plain Set is taken to be IO analytics maps, and an object
    	// matching no branch is cast to a List of StatsVO, so an unexpected type fails with
    	// ClassCastException.
    	if(metrics instanceof Request) {
    		// A Request passed directly is always marshalled as complete, so its connection leaks
    		// and transactions are included.
    		return marshall((Request)metrics, false);
    	}else if(metrics instanceof TrackerDataStore.TrackerDataContent) {
    		return marshall(((TrackerDataStore.TrackerDataContent)metrics).getTrackerData());
    	}else if(metrics instanceof HistogramDispatcher.HistogramContent) {
    		return marshall((HistogramDispatcher.HistogramContent)metrics);
    	}else if(metrics instanceof Set) {
    		return marshaller((Set)metrics);
    	}else if(metrics instanceof TSHandler.TSDataContent) {
    		return marshallTSData((TSHandler.TSDataContent)metrics);
    	}else if(metrics instanceof ThreadDataHandler.ThreadDataContent) {
    		return marshallThreadData((ThreadDataHandler.ThreadDataContent)metrics);
    	}else if(metrics instanceof SQLObject) {
    		return marshallSQLObject((SQLObject)metrics);
    	}else if(metrics instanceof TEHandler.TELongRunningRequests) {
    		return marshallTERequest((TEHandler.TELongRunningRequests)metrics);
    	}else if(metrics instanceof IOAnalyticsHandler.SocketData) {
    		return marshallSocketData((IOAnalyticsHandler.SocketData)metrics);
    	}else if(metrics instanceof EventHandler.EventListVO) {
    		return marshallEventList((EventHandler.EventListVO)metrics);
    	}else if(metrics instanceof CallPayLoad) {
    		return marshall((CallPayLoad) metrics);
    	}else if(metrics instanceof RequestPayLoad) {
    		return marshall((RequestPayLoad) metrics);
    	}
        return marshall((List)metrics);
    }
    
    /**
     * Issue maps go at 100, 101, … in the key set's order, and the count written under
     * ISSUES_COUNT is what the reader loops over; the call map and request details are put in by
     * reference.
     */
    private static Map marshall(CallPayLoad callPayLoad) {
    	Map<Object, Object> map = new HashMap<>();
    	map.put(PROCESS_PAYLOAD, true);
    	map.put(PAY_LOAD, callPayLoad.getCallMap());
    	int noOfIssues = 0;
    	Map<Issue, PayLoadValue> issueVsValue = callPayLoad.getIssueVsValue();
    	for(Issue issue : issueVsValue.keySet()) {
    		Map<Object, Object> issueMap = IssueMarshaller.asMap(issue.getCallType(), issue.getIssueId(), issueVsValue.get(issue));
    		map.put(ISSUE_PREFIX+noOfIssues, issueMap);
    		noOfIssues++;
    	}
    	map.put(REQUEST_DETAILS, callPayLoad.getRequestDetails());
    	map.put(ISSUES_COUNT, noOfIssues);
    	map.put(DATA_TYPE, CALLPAYLOAD_DATA_TYPE);
    	
    	return map;
    }
    
    /**
     * ISSUES_COUNT must be present because it is unboxed to int, while PROCESS_PAYLOAD defaults to
     * false when missing. PAY_LOAD, ISSUES_COUNT and REQUEST_DETAILS are removed from the given
     * map; the issue entries are only read.
     */
    private static CallPayLoad unmarshallCallPayLoad(Map<Integer, Object> map) throws Exception {
    	boolean processPayLoad = (boolean) map.getOrDefault(PROCESS_PAYLOAD, false);
    	Map callMap = (Map)map.remove(PAY_LOAD);
    	int noOfIssues = (int)map.remove(ISSUES_COUNT);
    	Map<Issue, PayLoadValue> issueVsValue  = new HashMap<>();
    	for(int i = 0; i < noOfIssues; i++) {
    		Map issueMap = (Map)map.get(ISSUE_PREFIX+i);
    		Issue issue = IssueMarshaller.getIssue(issueMap);
    		PayLoadValue payLoadValue = IssueMarshaller.getPayLoadValue(issueMap);
    		issueVsValue.put(issue, payLoadValue);
    	}
    	Map<Object, Object> requestDetails = (Map)map.remove(REQUEST_DETAILS);
    	CallPayLoad callPayLoad = new CallPayLoad(callMap, requestDetails, issueVsValue);
    	callPayLoad.setProcessPayLoad(processPayLoad);
    	return callPayLoad;
    }
    
    /**
     * The raw request map is sent only when there is no Request object; with a Request, its full
     * marshalled map goes under REQUEST instead.
     */
    private static Map marshall(RequestPayLoad reqPayLoad) throws Exception{
    	Map<Object, Object> map = new HashMap<>();
    	
    	if(reqPayLoad.getReqMap() != null && reqPayLoad.getRequest() == null) {
    		map.put(REQ_PAY_LOAD, reqPayLoad.getReqMap());
		}
    	
		boolean isIncompletedReq = false;
		
		// While writing the issues, the loop records whether any issue id is in
		// RequestHolder.incompleteReqIssues; if so, the Request below is marshalled without its
		// connection leaks and transactions.
		if(reqPayLoad.getIssueVsValue() != null) {
			Map<Issue, PayLoadValue> issueVsValue = reqPayLoad.getIssueVsValue();
			int noOfIssues = 0;
			for(Issue issue : issueVsValue.keySet()) {
				short issueId = issue.getIssueId();
				if(RequestHolder.incompleteReqIssues.contains((int)issueId)) {
					isIncompletedReq = true;
				}
				Map<Object, Object> issueMap = IssueMarshaller.asMap(issue.getCallType(), issue.getIssueId(), issueVsValue.get(issue));
				map.put(ISSUE_PREFIX+noOfIssues, issueMap);
				noOfIssues++;
			}
			map.put(ISSUES_COUNT, noOfIssues);
		}
		if(reqPayLoad.getRequest() != null) {
			map.put(REQUEST, marshall(reqPayLoad.getRequest(), isIncompletedReq));
		}
		// Always written, so the reader can unbox it without a null check.
		map.put(PROCESS_REQPAYLOAD, reqPayLoad.isSampled());
		map.put(DATA_TYPE, REQUEST_PAYLOAD_DATA_TYPE);
		return map;
    }
    
   
    /**
     * REQUEST is decoded through unmarshallRequest only when present, and a missing ISSUES_COUNT
     * leaves the issue map empty.
     */
    private static RequestPayLoad unmarshallRequestPayLoad(Map<Integer, Object> map) throws Exception {
    	RequestPayLoad reqPayLoad = new RequestPayLoad();
    	
    	Map reqDetails = (Map)map.remove(REQ_PAY_LOAD);
    	Map reqObjAsMap = (Map)map.remove(REQUEST);
    	if(reqObjAsMap != null) {
	    	Request req = unmarshallRequest(reqObjAsMap);
	    	reqPayLoad.setRequest(req);
    	}
    	
		Map<Issue, PayLoadValue> issueVsValue = new HashMap<>();
		Integer noOfIssues = (Integer)map.remove(ISSUES_COUNT);
		if(noOfIssues != null) {
			for(int i=0; i < noOfIssues; i++) {
				Map issueMap = (Map) map.get(ISSUE_PREFIX+i);
				Issue issue = IssueMarshaller.getIssue(issueMap);
				PayLoadValue value = IssueMarshaller.getPayLoadValue(issueMap);
				issueVsValue.put(issue, value);
			}
		}
		Boolean isSampled = (Boolean)map.remove(PROCESS_REQPAYLOAD);
		// The flag is set only when true; otherwise the RequestPayLoad keeps its default.
		if(isSampled) {
			reqPayLoad.setisSampled(isSampled);
		}
    	reqPayLoad.setReqMap(reqDetails);
    	reqPayLoad.setIssueDetails(issueVsValue);
    	return reqPayLoad;
    }
    /**
     * Each element of the socket set is stored unchanged at keys 1 to n; unmarshallSocketData
     * casts each back to a Map and rebuilds it through decompressMap, so the set is expected to
     * hold the per-destination maps.
     */
    private static Map marshallSocketData(IOAnalyticsHandler.SocketData metrics) {
    	Map<Integer, Object> map = new HashMap<Integer, Object>();
		Iterator i = metrics.getSet().iterator();
		int index = 0;
		while(i.hasNext()){
			map.put(METR_TYPE+index, i.next());
			index++;	
		}
		
		map.put(NO_OF_METRICS, index);
		map.put(DATA_TYPE, SOCKET_DATA);
		
		return map;
		
    }
    /**
     * Each thread is stored in its asMap form at keys 1 to n; unmarshallThreadData reads keys 1
     * through NO_OF_METRICS inclusive to match.
     */
    private static Map marshallThreadData(ThreadDataHandler.ThreadDataContent metrics) {
    	Map<Integer, Object> map = new HashMap<Integer, Object>();
    	Set<ThreadInfoVO> set = metrics.getThreadInfoSet();
    	int index = 0;
    	for(ThreadInfoVO th : set) {
    		map.put(METR_TYPE+index, th.asMap());
    		index++;
    		
    	}
    	
    	map.put(NO_OF_METRICS, index);
		map.put(DATA_TYPE, HANGED_THREAD);
    	
    	return map;
    }
    
    /**
     * The loop runs from 1 to the count inclusive because records were written at METR_TYPE +
     * index with index from 0; collecting into a HashSet merges records whose rebuilt objects are
     * equal.
     */
    private static ThreadDataHandler.ThreadDataContent unmarshallThreadData(Map<Integer, Object> map) {
    	Set<ThreadInfoVO> set = new HashSet<ThreadInfoVO>();
    	Integer index = (Integer)map.get(NO_OF_METRICS);
    	
    	for(int i = METR_TYPE; i <= index; i++) {
    		set.add(ThreadInfoVO.getObject((Map)map.get(i)));
    	}
    	
    	return new ThreadDataHandler.ThreadDataContent(set);
    }

    /**
     * Same layout as the thread data: long-running requests at keys 1 to n, with the count under
     * NO_OF_METRICS.
     */
    private static Map marshallTERequest(TEHandler.TELongRunningRequests metrics) {
	    	Map<Integer, Object> map = new HashMap<Integer, Object>();
	    	Set<TERequest> set = metrics.getRequestSet();
	    	int index = 0;
	    	for(TERequest req : set) {
	    		map.put(METR_TYPE+index, req.asMap());
	    		index++;
	    		
	    	}
	    	
	    	map.put(NO_OF_METRICS, index);
			map.put(DATA_TYPE, LONG_RUNNING_JOBS);
	    	
	    	return map;
    }
    
    private static TEHandler.TELongRunningRequests unmarshallTERequests(Map<Integer, Object> map) {
    	Set<TERequest> set = new HashSet<TERequest>();
    	Integer index = (Integer)map.get(NO_OF_METRICS);
    	
    	for(int i = METR_TYPE; i <= index; i++) {
    		set.add(TERequest.getObject((Map)map.get(i)));
    	}
    	
    	return new TEHandler.TELongRunningRequests(set);
    }
    
    /**
     * Compression runs first and rewrites the compressible entries of the voList value maps in
     * place to ids starting at 1. Each valueMap from getHistogramList is then stored by reference
     * at keys 1 to n, with the value-to-id map under PAY_LOAD.
     */
    @SuppressWarnings("unchecked")
  	private static Map marshall(HistogramDispatcher.HistogramContent hisCon) {
  		Map payLoadMap = compressStats(hisCon.voList);
  		Map<Integer, Object> outerMap = new HashMap();
  		List<HistogramVO> voList = hisCon.getHistogramList();
  		int index = 0;
  		for(HistogramVO vo: voList) {
  			outerMap.put(HISTOGRAM_TYPE+index, vo.valueMap);
  			index++;
  		}
  			
  		
  		outerMap.put(NO_OF_METRICS, index);
  		outerMap.put(DATA_TYPE, HISTOGRAM_DATA_TYPE);
  		outerMap.put(PAY_LOAD, payLoadMap);
  		return outerMap;
  	}
  
    /**
     * Builds on request.asMap and appends positional sections after the call records. With 3
     * calls, 2 unreturned connections, 1 IP-port entry and 2 transactions, the keys are: calls
     * 150–152, connections 153–154, the IP-port record 155, and transactions 156–157; each count
     * is stored under its own tag.
     */
    @SuppressWarnings("unchecked")
	private static Map marshall(Request request, boolean isIncompleteReq) throws Exception {
    	// compressRequest also applies the 1000-call limit, so noOfCalls counts only the calls it
    	// kept.
    	CompresssionVO vo = compressRequest(request);
    	Map payLoad = vo.payLoadMap;
    	int noOfCalls = 0;
    	Map requestMap = request.asMap();
    	requestMap.put(CALL_SUMMARY, request.getCallSummary().asMap());
    	requestMap.put(DEST_SUMMARY, request.getCallSummary().getDestinationSummary());
    	for(Map map : vo.mapList) {
			requestMap.put(CALL_PREFIX+noOfCalls, map);
			noOfCalls++;
		}
    	requestMap.put(NO_OF_REQ, noOfCalls);
		Map<Integer, ConnectionInfo> conMap = request.getConnectionUnReturned();
		int noOfConnectionLeaks = 0;
		// For an incomplete request the leak section is skipped and its count stays 0, so IP-port
		// records start right after the calls.
		if(!isIncompleteReq) {
	    	for(Integer connectionId : conMap.keySet())
	    	{
	    		// The key adds both running counts so each leak record follows the last call
	    		// without a gap.
	    		requestMap.put(CALL_PREFIX+noOfCalls+noOfConnectionLeaks, conMap.get(connectionId).asMap());
	    		noOfConnectionLeaks++;
	    	}
		}
		int noOfIpPorts = 0;
		Map<MIIOAnalytics.IPPort, IOBytesVO> ioBytesVOMap = request.getCallSummary().getIpVsIOBytes();
		for(MIIOAnalytics.IPPort ipPort : ioBytesVOMap.keySet()) {
			requestMap.put(CALL_PREFIX+noOfCalls+noOfConnectionLeaks+noOfIpPorts, IOBytesMarshaller.asMap(ipPort, ioBytesVOMap.get(ipPort)));
			noOfIpPorts++;
		}
		requestMap.put(NO_OF_IPPORTS, noOfIpPorts);
		int noOfTxns =  0;
		Map<Long,TxnVO> idVsTxn = request.getIdVsTransaction();
		// Transactions are skipped for incomplete requests as well, and a count of 0 is written.
		if(!isIncompleteReq) {
			for(Long txnId : idVsTxn.keySet()) {
				requestMap.put(CALL_PREFIX+noOfCalls+noOfConnectionLeaks+noOfIpPorts+noOfTxns, idVsTxn.get(txnId).asMap());
				noOfTxns++;
			}
		}
		
		requestMap.put(NO_OF_TXNS, noOfTxns);
    	requestMap.put(NO_OF_CONN_LEAK, noOfConnectionLeaks);
    	requestMap.put(DATA_TYPE, REQ_DATA_TYPE);
    	requestMap.put(PAY_LOAD, payLoad);
    	return requestMap;
    }
    

	/**
	 * compressStats rewrites the compressible values in each StatsVO's valueMap in place, so after
	 * this call the caller's objects hold ids instead of values; the same maps are then stored at
	 * keys 1 to n.
	 */
	private static Map marshall(List<StatsVO> statsList) throws Exception {
		Map payLoadMap = compressStats(statsList);
		Map<Integer, Object> outerMap = new HashMap();
	   	int index = 0;
	   	for(StatsVO stats : statsList) {
	    	outerMap.put(METR_TYPE+index, stats.valueMap);
	    	index++;
	    }
	   	outerMap.put(PAY_LOAD, payLoadMap);
	    outerMap.put(NO_OF_METRICS, index);
	    outerMap.put(DATA_TYPE, PARAM_METRIC_TYPE);
	    return outerMap;
	}
	
	/**
	 * Writes VERSION 1, under which compressTrackerData does not replace top-level values with
	 * ids; ids registered for nested map entries are still sent in PAY_LOAD.
	 */
	@SuppressWarnings("unchecked")
	private static Map marshall(Set<TrackerData> tdSet) throws Exception {
	    int version = 1;
	    CompresssionVO vo = compressTrackerData(tdSet, version);
	   	Map payLoadMap = vo.payLoadMap;
	   	List<Map> mapList = vo.mapList;
	   	Map<Integer, Object> outerMap = new HashMap();
	    int index = 0;
	    for(Map map: mapList) {
	    	outerMap.put(TRACKER_TYPE+index, map);
	    	index++;
	    }
	   	outerMap.put(PAY_LOAD, payLoadMap);
	    outerMap.put(NO_OF_METRICS, index);
	    outerMap.put(DATA_TYPE, TD_DATA_TYPE);
	    outerMap.put(VERSION, version);
	    return outerMap;
	}
	/**
	 * <p> Unmarshalls the Map object into TrackerData set
	 */
	public static Set<TrackerData> unmarshallTrackerData(Map tdMap) throws Exception {
	    // NO_OF_METRICS and PAY_LOAD are removed from the caller's map, so the same map cannot be
	    // decoded a second time. A missing VERSION means 0, the form in which compressible
	    // top-level values were sent as ids.
	    int noOfRecords = (Integer)tdMap.remove(NO_OF_METRICS);
	    int version = tdMap.get(VERSION) == null? 0 : (Integer)tdMap.get(VERSION);
	    Set<TrackerData> returnSet = new HashSet();
	 	// The payload map arrives as value-to-id and is inverted once here so every record can
	 	// look up ids.
	 	Map reversePayLoadMap = reverseMap((Map)tdMap.remove(PAY_LOAD));
	 	for(int i = 0; i < noOfRecords; i++) {
	 		Map oneMap = (Map)tdMap.get(TRACKER_TYPE+i);
	 		TrackerData data = new TrackerData();
	 		// Decompression runs before loadValues so the TrackerData is loaded from restored
	 		// values rather than ids.
	 		deCompressTrackerData(data, oneMap, reversePayLoadMap, version);
	 		data.loadValues(oneMap);
			returnSet.add(data);
	 	}
	    return returnSet;
	}
	

    /**
     * The request is built from the top-level map like a call. Its calls and sections are then
     * read by position, in the order marshall(Request, boolean) wrote them, using the stored
     * counts to skip ahead.
     */
    private static Request unmarshallRequest(Map requestMap) throws Exception	{
    	Request req=(Request)createCall(requestMap);
		req.loadValues(requestMap);
		int noOfRequest = (Integer)requestMap.remove(NO_OF_REQ);
		Map payLoadMap = (Map)requestMap.remove(PAY_LOAD);
		// The request's own end time is fixed before its calls are read; setEndTime fills it in
		// from start plus duration only when none was sent.
		setEndTime(req);
		for(int i=0; i<noOfRequest; i++)
		{
			Map callMap = (Map)requestMap.get(CALL_PREFIX + i);
			Call call = createCall(callMap);
			deCompressCallMap(call, callMap, payLoadMap);
			call.loadValues(callMap);
			// The number returned by callArray.add replaces any call number loaded from the map,
			// so calls are numbered by their position in the array.
			int callNo = req.callArray.add(call);
			call.setCallNo(callNo);
			// Call start times are sent relative to the request and made absolute here, before
			// setEndTime. With a request start of 1000, a call start of 20 and a duration of 5,
			// the call gets start 1020 and, if no end time was sent, end 1025.
			setStartTimeForCall(req, call);
			setEndTime(call);
		}
		// Connection records follow the calls at 150 + noOfRequest + i.
		Integer noOfCon = (Integer)requestMap.remove(NO_OF_CONN_LEAK);
		if(noOfCon!= null) {
			Map<Integer, ConnectionInfo> connectionUnReturned = new HashMap();
			for(int i=0; i<noOfCon; i++)
			{
				Map conMap = (Map)requestMap.get(CALL_PREFIX + noOfRequest+i);
				ConnectionInfo info = createConnectionInfo(conMap);
				info.loadValues(conMap);
				connectionUnReturned.put(info.getConnectionId(),info);
			}
			req.setConnectionUnreturned(connectionUnReturned);
		}
		CallSummary summary = new CallSummary();
		
    	// The summary is filled only when both parts are present; otherwise an empty CallSummary
    	// is attached.
    	if(requestMap.get(CALL_SUMMARY) != null && requestMap.get(DEST_SUMMARY) != null) {
    		summary.setSummary((Map)requestMap.get(CALL_SUMMARY));
    		summary.setDestinationSummary((Map)requestMap.get(DEST_SUMMARY));
    	}
    	req.setCallSummary(summary);
	
		// marshall(Request, boolean) does not write NO_OF_ISSUES, so this count is 0 for maps it
		// produced, and IP-port records then start right after the connection records.
		Integer noOfIssues = requestMap.get(NO_OF_ISSUES)==null?0:(Integer)requestMap.remove(NO_OF_ISSUES);
		for(int i=0; i< noOfIssues; i++) {
			Map issueMap = (Map)requestMap.get(CALL_PREFIX+noOfRequest+noOfCon+i);
			Issue issue = IssueMarshaller.getIssue(issueMap);
			Long value = IssueMarshaller.getValue(issueMap);
			req.addIssue(issue, new PayLoadValue(value ,false));
		}
		Integer noOfIPPorts = requestMap.get(NO_OF_IPPORTS)==null?0:(Integer)requestMap.get(NO_OF_IPPORTS);
		
		Map<MIIOAnalytics.IPPort, IOBytesVO> destinationVsIOBytesMap = new HashMap<MIIOAnalytics.IPPort, IOBytesVO>();
		
		for( int i=0; i<noOfIPPorts; i++ ) {
			// The key skips past calls, connections and issues; with 3 calls, 2 connections and no
			// issues, the first IP-port record is read at 155, where the writer put it.
			Map map = (Map)requestMap.get(CALL_PREFIX+noOfRequest+noOfCon+noOfIssues+i);
			String destination = IOBytesMarshaller.getDestination(map);
			Integer port = IOBytesMarshaller.getPort(map);
			Long tx = IOBytesMarshaller.getTx(map);
			Long rx = IOBytesMarshaller.getRx(map);
			Boolean isRUMEnabled = IOBytesMarshaller.getISRUMEnabled(map);
			IOBytesVO ioBytesVO = new IOBytesVO(rx, tx);
			ioBytesVO.setisRUMEnabled(isRUMEnabled);
			destinationVsIOBytesMap.put(new MIIOAnalytics.IPPort(destination, port), ioBytesVO);
		}
		Integer noOfTxns = requestMap.get(NO_OF_TXNS)==null?0:(Integer)requestMap.get(NO_OF_TXNS);
		Map<Long, TxnVO> idVsTxn =  new HashMap<Long,TxnVO>();
		// Transactions come last, after the IP-port records, and are keyed by their own
		// transaction id, so two records with the same id keep only the later one.
		for(int i=0; i< noOfTxns; i++) {
			Map txnMap = (Map)requestMap.get(CALL_PREFIX+noOfRequest+noOfCon+noOfIssues+noOfIPPorts+i);
			TxnVO txnVO = new TxnVO(); 
			txnVO.loadValues(txnMap);
			idVsTxn.put(txnVO.getTxnId(), txnVO);
		}
		req.setIdVsTransaction(idVsTxn);
		// The IP-port totals go into the CallSummary attached above, so setCallSummary must run
		// before this line.
		req.getCallSummary().setIpVsIOBytes(destinationVsIOBytesMap);
		return req;
	}
    
	
	/**
	 * Entry point for received data: converts the MessagePack map to Java objects, turning
	 * int-range integers into Integers so the tag lookups in unmarshallMap match.
	 */
	public static Object unmarshall(MapValue mapValue) throws Exception {
		Map map = asMap( mapValue );
		return unmarshallMap(map);
	}
	
	/**
	 * DATA_TYPE is removed before dispatch. A map without it fails with a NullPointerException on
	 * intValue, and an unknown tag raises an Exception; tags are compared by intValue because they
	 * are boxed Integers.
	 */
	public static Object unmarshallMap(Map map) throws Exception {
		Integer dataType = (Integer)map.remove(DATA_TYPE);
		if(dataType.intValue() == REQ_DATA_TYPE.intValue()) {
			
			return unmarshallRequest(map);
			
		}else if(dataType.intValue() == PARAM_METRIC_TYPE.intValue()) {
			
			return unmarshallParamMetric(map);
			
		}else if(dataType.intValue() == HISTOGRAM_DATA_TYPE.intValue()) {
			
			return unmarshallHistogram(map);
			
		}else if(dataType.intValue() == TD_DATA_TYPE.intValue()) {
			
			Set set = unmarshallTrackerData(map);
			return new TrackerDataStore.TrackerDataContent(set);
			
		}else if(dataType.intValue() == IO_ANALYTICS.intValue()){
			
			// The IO analytics records are handed on as a set of raw maps, without being rebuilt
			// into objects.
			Set set = unmarshall(map);
			return new IOAnalyticsHandler.AnalyticsData(set);
			
		}else if(dataType.intValue() == TIMESERIES_DATA.intValue()){
			return unmarshallTSData(map);
			
		}else if(dataType.intValue() == HANGED_THREAD.intValue()) {
			
			return unmarshallThreadData(map);
			
		}else if(dataType.intValue() == QUERY.intValue()) {
			
			return unmarshallSQLObject(map);
			
		}else if(dataType.intValue() == LONG_RUNNING_JOBS.intValue()){
			
			return unmarshallTERequests(map);
			
		}else if(dataType.intValue() == SOCKET_DATA.intValue()) {
			
			return unmarshallSocketData(map);
			
		}else if(dataType.intValue() == EVENTS.intValue()){
			
			return unmarshallEventList(map);
			
		}else if(dataType.intValue() == CALLPAYLOAD_DATA_TYPE.intValue()) {
			return unmarshallCallPayLoad(map);
		}else if(dataType.intValue() == REQUEST_PAYLOAD_DATA_TYPE.intValue()) {
			return unmarshallRequestPayLoad(map);
		}
		
		else {
			
			throw  new Exception("Illegal data type");
		}
	}
	

	/**
	 * Delegates to ObjectMapper; unmarshallRequest casts the result for the top-level map to
	 * Request.
	 */
	private static Call createCall(Map callMap) throws Exception{
		return ObjectMapper.createCall(callMap);
	}
	
	private static ConnectionInfo createConnectionInfo(Map connectionInfoMap) throws Exception{
		return ObjectMapper.createConnectionInfo(connectionInfoMap);
	}
	
	/**
	 * Wraps the received maps at keys 1 to n in new StatsVOs in key order, then restores
	 * compressed values in place from PAY_LOAD.
	 */
	private static List unmarshallParamMetric(Map allmetricMap) throws Exception {
		int index = (Integer)allmetricMap.get(NO_OF_METRICS);
		List paramStatsLists = new LinkedList();
		for(int i = 0; i < index; i++) {
			Map metricMap  = (Map)allmetricMap.get(METR_TYPE+i);
			StatsVO paramStats = new StatsVO();
			paramStats.valueMap = metricMap;
			paramStatsLists.add(paramStats);
	    }
		deCompressStats(paramStatsLists, (Map)allmetricMap.get(PAY_LOAD));
		return paramStatsLists;
	}
	
	/**
	 * Same as unmarshallParamMetric but for HistogramVO records, returned wrapped in a
	 * HistogramContent.
	 */
	private static HistogramDispatcher.HistogramContent unmarshallHistogram(Map allmetricMap) throws Exception {
		int index = (Integer)allmetricMap.get(NO_OF_METRICS);
		List histVoList = new LinkedList();
		for(int i = 0; i < index; i++) {
			Map metricMap  = (Map)allmetricMap.get(HISTOGRAM_TYPE+i);
			HistogramVO histVo = new HistogramVO();
			histVo.valueMap = metricMap;
			histVoList.add(histVo);
		}
		deCompressStats(histVoList, (Map)allmetricMap.get(PAY_LOAD));
		return new HistogramDispatcher.HistogramContent(histVoList);
	}
	
	/**
	 * Returns the UTF-8 bytes of dataType followed by data; DATA_TYPE_LENGTH only sizes the
	 * initial buffer, which still grows if the prefix is longer.
	 */
	private static byte[] getByteArray(byte[] data, String dataType) throws Exception {
		 ByteArrayOutputStream output = new ByteArrayOutputStream(
		            data.length + DATA_TYPE_LENGTH);
		 output.write(dataType.getBytes("UTF-8"));
		 output.write(data);
		 return output.toByteArray();
	}
	
	/**
	 * A zero end time means none was recorded, so it is derived as start plus duration; a nonzero
	 * value is left unchanged.
	 */
	private static void setEndTime(Call call) {
		
		if(call.getEndTime() == 0L) {
			call.setEndTime(call.getStartTime()+call.getDuration());
		}
	}
	
	/**
	 * Shifts a call's relative start by the request's start; it must run before setEndTime for the
	 * derived end time to be absolute.
	 */
	private static void setStartTimeForCall(Request request, Call call) {
		call.setStartTime(call.getStartTime()+request.getStartTime());
	}

	
	/**
	 * Replaces each compressible call value with an id shared across all calls of the request,
	 * collecting value-to-id pairs in payloadMap. Ids start at -32 and rise by one per distinct
	 * value: if two calls carry the same query text and one carries a distinct host, the query
	 * becomes -32 in both maps and the host -31.
	 */
	private static CompresssionVO compressRequest(Request req) {
			int counter = -33;
			CompresssionVO vo = new CompresssionVO();
			Map payloadMap = new HashMap();
			Iterator iterator = req.getRemoteCalls();
			req.getCallSummary();
			while(iterator.hasNext()) {
				Call call = (Call)iterator.next();
				// only the first 1000 calls are sent
				if(call.getCallNo() > 1000) {
					// Because this is a break, no call after the first one numbered above 1000 is
					// examined.
					break;
				}
				Map callMap = call.asMap();
				Object payloadID;
				Set callSet = callMap.keySet();
				Iterator localIterator = callSet.iterator();
				while(localIterator.hasNext()){
					Object key = localIterator.next();
					if(call.isCompressable(key)) {
						Object value = callMap.get(key);
						payloadID = payloadMap.get(value);
						if(payloadID == null) {
							counter++;
							payloadID = counter;
							payloadMap.put(value, payloadID);
						}
						// Replacing the value of a key already in the map leaves the key set being
						// iterated unchanged.
						callMap.put(key, payloadID);
					}
				}
				vo.mapList.add(callMap);
			}
			vo.payLoadMap = payloadMap;
	
		return vo;


	}
	
	
	/**
	 * The payload map arrives as value-to-id and is inverted here on every call; a compressible
	 * value whose id is not found is left as it is.
	 */
	private static void deCompressCallMap(Call call, Map callMap, Map payLoadMap) {
		payLoadMap = reverseMap(payLoadMap);
		Set set = callMap.keySet();
		Iterator localIterator = set.iterator();
		while(localIterator.hasNext()){
			Object callKey = localIterator.next();
			if(call.isCompressable(callKey)) {
				Object value = payLoadMap.get(callMap.get(callKey));
				if(value == null) {
					continue;
				}
				
				callMap.put(callKey, value);
			}
		}
	}
	
	
	/**
	 * Nested map values get ids for their keys and values from a shared counter that starts after
	 * 50, while top-level compressible values are replaced by ids only when version is 0. Under
	 * version 1 no put is made, so each record keeps its original top-level values, nested maps
	 * included.
	 */
	private static CompresssionVO compressTrackerData(Set<TrackerData> tdSet, int version) {
		CompresssionVO vo = new CompresssionVO();
		Map<Object, Object> payLoadMap = new HashMap();
		AtomicInteger counter = new AtomicInteger(50);
		for(TrackerData data : tdSet) {
			Map<Integer, Object> map = data.asMap();
			Set<Integer> keyList = map.keySet();
			Iterator<Integer> localIterator = keyList.iterator();
			while(localIterator.hasNext()){
				Integer key =  localIterator.next();
				Object value = map.get(key);
				if(value instanceof Map) {//handling nested key value maps
					value = compressMap((Map)value, counter, payLoadMap);
				}
				if(version == 0 && data.isCompressable(key)) {
					Object payLoadID = payLoadMap.get(value);
					if(payLoadID == null) {
						payLoadID = counter.incrementAndGet();
						payLoadMap.put(value, payLoadID);
					}
					map.put(key, payLoadID);
				}
			}
			
			vo.mapList.add(map);
		}
		vo.payLoadMap = payLoadMap;
		return vo;
	}
	
	/**
	 * Keys and values share one id space and one payload map with the caller, so a string already
	 * seen as a key reuses its id as a value. With the counter at 50, {"a":"b"} becomes {51:52},
	 * and a later {"b":"a"} becomes {52:51} with no new ids.
	 */
	private static Map<Object, Object> compressMap(Map<Object, Object> map, AtomicInteger count, Map<Object, Object> payLoadMap) {
		Map<Object, Object> returnMap = new HashMap<Object, Object>();
		Set<Object> set = map.keySet();
		Iterator<Object> localIterator = set.iterator();
		while(localIterator.hasNext()) {
			Object key = localIterator.next();
			Object value = map.get(key);
			Object payLoadKeyID = payLoadMap.get(key);
			if(payLoadKeyID == null) {
				payLoadKeyID = count.incrementAndGet();
				payLoadMap.put(key , payLoadKeyID);
			}
			Object payLoadValueID = payLoadMap.get(value);
			if(payLoadValueID == null) {
				payLoadValueID = count.incrementAndGet();
				payLoadMap.put(value , payLoadValueID);
			}
			returnMap.put(payLoadKeyID, payLoadValueID);
		}
		return returnMap;
	}
	
	/**
	 * Looks up both sides in the inverted payload map; an id that is not found comes back as a
	 * null key or value.
	 */
	private static Map<Object, Object> deCompressMap(Map<Object, Object> map, Map<Object, Object> payLoadReverseMap) {
		Map<Object, Object> returnMap = new HashMap<Object, Object>();
		Set<Object> set = map.keySet();
		Iterator<Object> localIterator = set.iterator();
		while(localIterator.hasNext()) {
			Object key = localIterator.next();
			Object value = map.get(key);
			Object payLoadKeyID = payLoadReverseMap.get(key);
			Object payLoadValueID = payLoadReverseMap.get(value);
			returnMap.put(payLoadKeyID, payLoadValueID);
		}
		return returnMap;
	}

	/**
	 * Ids start at 1 and are shared across the whole list, so equal values in different records
	 * get the same id. The value maps are rewritten in place, and the returned map goes from value
	 * to id.
	 */
	private static Map compressStats(List<?> voList) {
		Map payLoadMap = new HashMap();
		int counter = 0;
		for(Object statsObj: voList) {
			CompressVO stats = (CompressVO)statsObj;
			Set<Integer> statsKeySet = stats.getValueMap().keySet();
			Iterator<Integer> localIterator = statsKeySet.iterator();
			while(localIterator.hasNext()){
				Integer key =  localIterator.next();
				if(stats.isCompressable(key)) {
					Object value = stats.getValueMap().get(key);
					Integer payLoadID = (Integer)payLoadMap.get(value);
					if(payLoadID == null) {
						counter++;
						payLoadID = counter;
						payLoadMap.put(value, payLoadID);
					}
					stats.getValueMap().put(key, payLoadID);
				}
			}
		}
		return payLoadMap;
	}
	
	/**
	 * payLoadMap must already be inverted to id-to-value. Compressible top-level values are
	 * swapped back only for version 0, and only when the id is found.
	 */
	private static void deCompressTrackerData(TrackerData data, Map<Integer, Object> valueMap, Map payLoadMap, int version) {
		Set<Integer> keySet = valueMap.keySet();
		Iterator<Integer> localIterator = keySet.iterator();
		while(localIterator.hasNext()){
			Integer key =  localIterator.next();
			Object value = valueMap.get(key);
			if(value instanceof Map) {//handling nested key value maps
				value = deCompressMap((Map)value, payLoadMap);
			}
			if(version == 0 && data.isCompressable(key)) {
				Object actualValue = payLoadMap.get(value);
				if(actualValue != null) {
					valueMap.put(key, actualValue);
				}
			}
			
		}
	}

	/**
	 * Ids with no entry in the inverted map are left in place.
	 */
	private static void deCompressStats(List<?> voList,  Map payLoadMap) {
		payLoadMap = reverseMap(payLoadMap);
		Iterator voIterator = voList.iterator();
		Map<Integer, Object> statsMap;
		while(voIterator.hasNext()) {
			CompressVO compressVO = ((CompressVO)voIterator.next());
			statsMap = compressVO.getValueMap();
			Set<Integer> statsKeySet = statsMap.keySet();
			Iterator<Integer> localIterator = statsKeySet.iterator();
			while(localIterator.hasNext()){
				Integer key =  localIterator.next();
				Object payLoadID = statsMap.get(key);
				if(compressVO.isCompressable(key)) {
					Object value = payLoadMap.get(payLoadID);
					if(value != null) {
						statsMap.put(key, value);
					}
					
				}
			}
		}
	}

	/**
	 * Swaps keys and values; if two keys share a value, the one iterated last wins. The
	 * compression routines give each distinct value its own id, so inverting their maps loses
	 * nothing.
	 */
	private static Map reverseMap(Map map) {
		HashMap newMap = new HashMap();
		Set set = map.keySet();
		Iterator localIterator = set.iterator();
		while(localIterator.hasNext()){
			Object key = localIterator.next();
			newMap.put(map.get(key), key);

		}
		return newMap;
	}
	
	/**
	 * Result holder for compressRequest and compressTrackerData: the rewritten record maps in
	 * order, plus the value-to-id map sent as PAY_LOAD.
	 */
	static class CompresssionVO {
		List<Map> mapList = new ArrayList<Map>();
		Map<Object, Object> payLoadMap = new HashMap<Object, Object>();
	}
	
	/**
	 * Turns each MIIOAnalytics in a map keyed by IPPort into its asMap form; collecting into a
	 * HashSet merges any equal maps.
	 */
	public static Set<Map<Integer, Object>> compressMap(ConcurrentHashMap map) {
		Set<Map<Integer, Object>> payLoad = new HashSet<Map<Integer, Object>>();
		Set<MIIOAnalytics.IPPort> keySet = map.keySet();
		Iterator<MIIOAnalytics.IPPort> localIterator = keySet.iterator();
		while(localIterator.hasNext()) {
			MIIOAnalytics.IPPort address = localIterator.next();
			MIIOAnalytics analytics = (MIIOAnalytics)map.get(address);
			Map<Integer, Object> localMap = MIIOAnalytics.asMap(analytics);
			payLoad.add(localMap);
			
		}
		return payLoad;
	}
	
	/**
	 * Inverse of compressMap(ConcurrentHashMap): rebuilds each analytics object with
	 * MIIOAnalytics.getObject.
	 */
	public static Set<MIIOAnalytics> decompressMap(Set<Map<Integer, Object>> set) {
		Set<MIIOAnalytics> finalSet = new HashSet<MIIOAnalytics>();
		Iterator<Map<Integer, Object>> iterator = set.iterator();
		while(iterator.hasNext()) {
			Map<Integer, Object> localMap = iterator.next();
			MIIOAnalytics analytics = MIIOAnalytics.getObject(localMap);
			finalSet.add(analytics);
		}
		return finalSet;
	}
	
	/**
	 * Places the IO analytics maps at keys 1 to n with the count and the IO_ANALYTICS tag; the
	 * set's iteration order decides which key each map gets.
	 */
	public static Map<Integer, Object> marshaller(Set<Map<Integer, Object>> set) { //IOAnalytics
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		Iterator<Map<Integer, Object>> iterator = set.iterator();
		int index = 0;
		while(iterator.hasNext()) {
			map.put(METR_TYPE+index, iterator.next());
			index++;
		}
		map.put(DATA_TYPE, IO_ANALYTICS);
		map.put(NO_OF_METRICS, index);
		return map;
	}
	
	/**
	 * Reads keys 1 through the count inclusive into a HashSet, so maps that are equal once decoded
	 * are kept only once.
	 */
	public static  Set unmarshall(Map<Integer, Object > map) { // IOAnalytics
		Set<Map> set = new HashSet<Map>();
		int index = (Integer)map.get(NO_OF_METRICS);
		for(int i = METR_TYPE+0; i <= index; i++) {
			set.add((Map)map.get(i));
		}
		return set;
	}
	
	/**
	 * Collecting into a HashSet means ParamVOs that produce equal maps are sent once, and the
	 * count written later reflects distinct maps.
	 */
	public static Set<Map<Integer, Object>> compressTSDataSet(Set<ParamVO> set) {
		Set<Map<Integer, Object>> returnSet = new HashSet<Map<Integer, Object>>();
		Iterator<ParamVO> iterator = set.iterator();
		while(iterator.hasNext()) {
			returnSet.add(TSHandler.asMap(iterator.next()));
		}
		return returnSet;
	}
	
	public static Set<ParamVO> decompressTSDataSet(Set<Map<Integer, Object>> set) throws Exception {
		Set<ParamVO> returnSet = new HashSet<ParamVO>();
		Iterator<Map<Integer, Object>> iterator = set.iterator();
		while(iterator.hasNext()) {
			returnSet.add(TSHandler.getObject(iterator.next()));
		}
		return returnSet;
	}
	
	public static Map<Integer, Object> marshallTSData(TSHandler.TSDataContent content) {
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		Set<Map<Integer, Object>> set = compressTSDataSet(content.getTsSet());
		Iterator<Map<Integer, Object>> iterator = set.iterator();
		int index = 0;
		while(iterator.hasNext()) {
			map.put(METR_TYPE+index, iterator.next());
			index++;
		}
		map.put(DATA_TYPE, TIMESERIES_DATA);
		map.put(NO_OF_METRICS, index);
		return map;
	}
	
	/**
	 * The count is parsed from its text, so it works whether the decoded value is an Integer or a
	 * Long.
	 */
	public static TSHandler.TSDataContent unmarshallTSData(Map<Integer, Object > map) throws Exception {
		Set<Map<Integer, Object>> tsSet = new HashSet<Map<Integer, Object>>();
		int index = Integer.valueOf(map.get(NO_OF_METRICS).toString());
		for(int i = METR_TYPE; i <= index; i++) {
			tsSet.add((Map)map.get(i));
		}
		return new TSHandler.TSDataContent(decompressTSDataSet(tsSet));
	}
	
	/**
	 * <p>EventList is a object holding set of events. This method is used to marshall the above object.
	 */
	private static Map marshallEventList(EventHandler.EventListVO metrics) {
		// Events are converted to maps in a HashSet, so equal maps collapse before numbering; the
		// rest are stored at keys 1 to n.
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		Set<Map<Integer, Object>> set = compressEventList(metrics.getSet());
		Iterator<Map<Integer, Object>> iterator = set.iterator();
		int index = 0;
		while(iterator.hasNext()) {
			map.put(METR_TYPE+index, iterator.next());
			index++;
		}
		map.put(DATA_TYPE, EVENTS);
		map.put(NO_OF_METRICS, index);
		return map;
	}
	
	private static Set<Map<Integer, Object>> compressEventList(Set<Event> set){
		Set<Map<Integer, Object>> obj = new HashSet<Map<Integer, Object>>();
		for(Event event : set) {
			obj.add(event.asMap());
		}
		return obj;
	}
	
	/**
	 * Reads keys 1 through the count inclusive and rebuilds each event with Event.getObject.
	 */
	private static EventHandler.EventListVO unmarshallEventList(Map<Integer, Object> map){
		Set<Map<Integer, Object>> eventSet = new HashSet<Map<Integer, Object>>();
		int index = Integer.valueOf(map.get(NO_OF_METRICS).toString());
		for(int i = METR_TYPE; i <= index; i++) {
			eventSet.add((Map)map.get(i));
		}
		return new EventHandler.EventListVO(decompressEventList(eventSet));
	}
	
	private static Set<Event> decompressEventList(Set<Map<Integer, Object>> eventSet){
		Set<Event> set = new HashSet<Event>();
		for(Map<Integer, Object> eventAsMap : eventSet) {
			set.add(Event.getObject(eventAsMap));
		}
		
		return set;
	}
	
	/**
	 * Same key layout as the other set-based types; each map is turned back into an MIIOAnalytics
	 * object through decompressMap.
	 */
	private static IOAnalyticsHandler.SocketData unmarshallSocketData(Map map) {
		Set<Map<Integer, Object>> set = new HashSet<Map<Integer, Object>>();
		int index = Integer.valueOf(map.get(NO_OF_METRICS).toString());
		for(int i = METR_TYPE; i <= index; i++) {
			set.add((Map)map.get(i));
		}
		return new IOAnalyticsHandler.SocketData(decompressMap(set));
	}
	
	/**
	 * A single query is stored with a count of 1 at key METR_TYPE + 1, which is 2; the reader
	 * rebuilds that key from the count as 1 + 1.
	 */
	private static Map<Integer, Object> marshallSQLObject(SQLObject obj){
		Map<Integer, Object> map = new HashMap<Integer, Object>();
		
		map.put(DATA_TYPE, QUERY);
		map.put(NO_OF_METRICS, 1);
		map.put(METR_TYPE+1, obj.asMap());
		return map;
	}
	
	/**
	 * Reads the one record at METR_TYPE plus the stored count, matching key 2 written by
	 * marshallSQLObject.
	 */
	private static SQLObject unmarshallSQLObject(Map<Integer, Object> map) {
		
		int index = Integer.valueOf(map.get(NO_OF_METRICS).toString());
		Map<Integer, Object> sqlMap = (Map)map.get(METR_TYPE+index); 
		
		return SQLObject.getObject(sqlMap);
	}
	
}
