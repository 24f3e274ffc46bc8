/*
 * Parses an instrumentation XML document, read from a URL or from a bundled classpath resource,
 * and loads what it finds into an InstrumentThresholds object and the static Configuration holder.
 * scan and scanDefaultThresholds set the mode flags, parse with a validating DOM parser and call
 * visitDocument. visitDocument walks the children of the root "instrumentation" element and hands
 * each tag to its visitor: Request and url-config for thresholds, Constants, the two HTTP failure
 * ignore forms, and event-config. The flags isDefaultThreshold and isCustomThreshold decide which
 * InstrumentThresholds maps the small add helpers write into. After the walk,
 * addConfForMissingReqTypes fills in defaults for every request type the document left out.
 */
package com.zoho.instrument;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.zoho.instrument.Call.CallMarshallerUtil;
import com.zoho.instrument.Configuration.ConfVO;
import com.zoho.instrument.Configuration.Constants;
import com.zoho.instrument.Configuration.ReqCallType;
import com.zoho.instrument.Request.RequestMarshallerUtil;
import com.zoho.instrument.Request.requestType;

class ConfigurationScanner 
{
	/**
	 * DOM of the last parsed document; each scan replaces it before visitDocument reads it.
	 */
	Document document;
	private static Logger logger= Logger.getLogger(ConfigurationScanner.class.getName());
	/**
	 * Receives every threshold write; it is reassigned at the start of each scan, so one scanner
	 * can feed different holders in turn.
	 */
	private InstrumentThresholds instrumentThresholds;
	/**
	 * Maps attribute names whose XML values are in MB to the factor that turns them into bytes.
	 * Names not listed use factor 1, so bytes-in="20" becomes 20 * 1048576 = 20971520, while
	 * duration="3000" stays 3000.
	 */
	private static Map<String,Long> tagNameVsMultiplier=new HashMap<String,Long>();
	/**
	 * Maps a threshold level to the classpath resource holding that level's defaults; only level 1
	 * is registered here.
	 */
	private static Map<Integer, String> levelVsXmlPath = new HashMap<Integer, String>();
	private boolean overrideConf;
	/**
	 * Set only by scanDefaultThresholds; scan leaves it as it was. When true, the add helpers
	 * write into the default, default-trace, call-summary and default call-threshold maps.
	 */
	private boolean isDefaultThreshold=false;
	/**
	 * When true, Request attributes and call types are also written as custom (per request type)
	 * and URL thresholds.
	 */
	private boolean isCustomThreshold;
	/**
	 * Level last loaded by scanDefaultThresholds; it starts at 0, so the first load at level 1
	 * always proceeds.
	 */
	private int currentThresholdLevel;
	
	static
	{
		// 1024 * 1024 = 1048576, the number of bytes in one MB.
		tagNameVsMultiplier.put("memory-allocated",1024l*1024L);//MB
		tagNameVsMultiplier.put("bytes-in",1024l*1024L);//MB
		tagNameVsMultiplier.put("bytes-out",1024l*1024L);//MB
		tagNameVsMultiplier.put("max_rx",1024l*1024L);//MB
		tagNameVsMultiplier.put("max_tx",1024l*1024L);//MB
		tagNameVsMultiplier.put("total_rx",1024l*1024L);//MB
		tagNameVsMultiplier.put("total_tx",1024l*1024L);//MB
		tagNameVsMultiplier.put("memory_unbound_http",1024l*1024L);//MB
		tagNameVsMultiplier.put("trace_max_rx",1024l*1024L);//MB
		tagNameVsMultiplier.put("trace_max_tx",1024l*1024L);//MB
		tagNameVsMultiplier.put("trace_memory_unbound_http",1024l*1024L);//MB
		levelVsXmlPath.put(1,"/default-thresholds.xml");
	}
	
	/**
	 * Parses the document at url in the mode given by the caller and applies it;
	 * isDefaultThreshold keeps the value left by any earlier default scan.
	 */
	void scan(URL url,InstrumentThresholds instrumentThresholds,boolean overrideConf,boolean isCustomThreshold) throws Exception
	{
		this.instrumentThresholds=instrumentThresholds;
		this.overrideConf=overrideConf;
		this.isCustomThreshold=isCustomThreshold;
		// The stream is opened before the parser is configured and is closed in the finally block
		// once parsing ends or fails.
		InputStream is=url.openStream();
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Validating mode checks the document against its DTD, and both external-entity features
        // are turned off before the builder is created.
        documentBuilderFactory.setValidating(true);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		try {
			document= documentBuilder.parse(new InputSource( is ) );
		} finally {
			is.close();
		}
		// Runs only after a parse that did not throw, so visitDocument always sees the freshly
		// parsed document.
		visitDocument();
	}
	
	/**
	 * Shorthand for level 1, which maps to /default-thresholds.xml.
	 */
	void scanDefaultThresholds(InstrumentThresholds instrumentThresholds,boolean overrideConf) throws Exception
	{
		scanDefaultThresholds(instrumentThresholds,1,overrideConf);
	}
	
	/**
	 * Loads the bundled defaults for a level, switching to default mode and turning custom mode
	 * off. A repeated call with the level already loaded returns before any field changes.
	 */
	void scanDefaultThresholds(InstrumentThresholds instrumentThresholds,Integer thresholdLevel,boolean overrideConf) throws Exception
	{
		// thresholdLevel is an Integer and currentThresholdLevel an int, so equals compares the
		// values after boxing; for example, two calls with level 1 in a row make the second one a
		// no-op.
		if(thresholdLevel.equals(currentThresholdLevel)){
			logger.info("currentThresholdLevel:"+currentThresholdLevel+" new ThresholdLevel:"+thresholdLevel+". Both the thresholdLevels are same. So returning");
			return;
		}
		this.instrumentThresholds=instrumentThresholds;
		this.overrideConf=overrideConf;
		this.isDefaultThreshold=true;
		this.isCustomThreshold=false;
		this.currentThresholdLevel=thresholdLevel;
		// Levels not in levelVsXmlPath go straight to /default-thresholds.xml. For example, level
		// 3 loads that file and currentThresholdLevel stays 3.
		String path=(levelVsXmlPath.get(thresholdLevel)!=null)?levelVsXmlPath.get(thresholdLevel):"/default-thresholds.xml";
        InputStream is =getClass().getResourceAsStream(path);
        // Only a registered level whose resource is missing reaches this fallback; it then loads
        // /default-thresholds.xml and records level 1 instead.
        if(is==null){logger.info("Level-"+thresholdLevel+" xml is not available. So loading default-thresholds.xml");path="/default-thresholds.xml";currentThresholdLevel=1;is=getClass().getResourceAsStream(path);}
		logger.info("scanning default thresholds xml:"+path+" thresholdLevel:"+thresholdLevel);
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setValidating(true);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		try {
			document = documentBuilder.parse(new InputSource( is ) );
		} finally {
			// getResourceAsStream returns null when the resource is absent, so the stream is
			// closed only when one was obtained.
			if(is!=null)is.close();
		}
        visitDocument();
	}
	
	/**
	 * The root must be "instrumentation". Any exception thrown by the visitors comes out as an
	 * IllegalArgumentException wrapping it.
	 */
	void visitDocument()
	{
		Element element=document.getDocumentElement();// get element instrumentation
		if(element!=null && element.getTagName().equals("instrumentation"))
		{
			try
			{
				visitElement_Instrumentation(element);
				// Runs after the whole walk, so request types the document configured are
				// registered first and only the remaining ones get built-in defaults.
				addConfForMissingReqTypes();
			}
			catch(Exception e)
			{
				throw new IllegalArgumentException(e);
			}

		}
		else
		{
			throw new IllegalArgumentException("Unknown element :: "+element.getTagName());
		}
	}
	

	/**
	 * Goes through every requestType value. A type missing from the configured default issue
	 * thresholds gets the built-in ConfVO set, and every type is registered in the request stats
	 * holder. Each type is also given a call-thresholds array whose request ("RQ") slot is filled,
	 * using getThresholdsForMissingRequest when the slot is empty.
	 */
	private void addConfForMissingReqTypes() throws Exception 
	{
		for(requestType reqType:requestType.values())
		{
			// A new set is built for each request type, so no two types share one set object.
			Set<ConfVO> confSet=getDefaultConfMap();
			if(!instrumentThresholds.getDefaultIssueThresholdsObj().fetchRequestTypesConfigured().contains(reqType.ordinal())){
				// Through addToDefaultThresholds this stores only in default mode; a custom-only
				// scan adds nothing here.
				addToDefaultThresholds(reqType.ordinal(),confSet);
			}
			Configuration.addToReqStatsHolder(reqType.ordinal());
			CallThresholds[] callThresholdsArray=instrumentThresholds.getDefaultThresholdsByRequestType(reqType.ordinal());
			CallConf callConf= ObjectMapper.getCallConfByCallCode("RQ");
			if(callThresholdsArray==null)
			{
				// A new array, sized for all call types, is stored for the type only in default
				// mode. Otherwise it stays local and the RQ slot filled below is not kept.
				callThresholdsArray=new CallThresholds[ObjectMapper.getTotalNoCallTypes()];
				setParsedThresholdByRequestType(reqType, callThresholdsArray);
			}
			int idxInCallThresArray=callConf.getIndexInCallThresholdsArray();
			CallThresholds requestThresholds =callThresholdsArray[idxInCallThresArray];
			// An RQ slot that an explicit Request element already filled is left as it is.
			if(requestThresholds==null)
			{
				Threshold[] thresholdsArray=getThresholdsForMissingRequest(callConf);
				requestThresholds= new CallThresholds(callConf,thresholdsArray);
				callThresholdsArray[idxInCallThresArray]=requestThresholds;
			}
		}
	}
	
	/**
	 * Builds the fallback request thresholds in a fixed slot order: bytes-in and bytes-out at 20
	 * MB (20971520), duration 3000, no-of-remote-calls 50, cpu-duration 3000, has-error 0 and
	 * memory-allocated 200 MB (209715200). The call type needs at least seven params, or the fixed
	 * indexes run past the array.
	 */
	private Threshold[] getThresholdsForMissingRequest(CallConf callConf)
	{
		Threshold[] thresholdsArray=new Threshold[callConf.getNoOfParams()];
		thresholdsArray[0]=new Threshold(20*1024*1024,callConf.getParamConf("bytes-in"));
		thresholdsArray[1]=new Threshold(20*1024*1024,callConf.getParamConf("bytes-out"));
		thresholdsArray[2]=new Threshold(3000,callConf.getParamConf("duration"));
		thresholdsArray[3]=new Threshold(50,callConf.getParamConf("no-of-remote-calls"));
		thresholdsArray[4]=new Threshold(3000,callConf.getParamConf("cpu-duration"));
		thresholdsArray[5]=new Threshold(0,callConf.getParamConf("has-error"));
		thresholdsArray[6]=new Threshold(200*1024*1024,callConf.getParamConf("memory-allocated"));
		return thresholdsArray;
	}
	
	/**
	 * Built-in ConfVO set for a request type with no configuration of its own. The short argument
	 * is the issue id, and the last argument is the attribute name; entries that no attribute
	 * drives use null.
	 */
	private Set<ConfVO> getDefaultConfMap(){
		Set<ConfVO> reqSet = new HashSet<ConfVO>();
		reqSet.add(new ConfVO("Request Duration", CallMarshallerUtil.CALL_DURATION, (long)3000, (short)120,"duration"));
		reqSet.add(new ConfVO("Request Failure", CallMarshallerUtil.IS_FAILED, (long)0, (short)102, null));
		reqSet.add(new ConfVO("Connection Leak", RequestMarshallerUtil.NO_OF_CONNECTIONS_UNRETURNED, (long)0, (short)22, null));
		reqSet.add(new ConfVO("No. of Remote Calls", RequestMarshallerUtil.NO_OF_REMOTE_CALLS, (long)50, (short)101,"no-of-remote-calls"));
		reqSet.add(new ConfVO("Memory Allocated", RequestMarshallerUtil.MEMORY_ALLOCATED, (long)200*1024*1024l, (short)3,"memory-allocated"));
		reqSet.add(new ConfVO("Bytes In", CallMarshallerUtil.RX, (long)20*1024*1024, (short)118,"bytes-in"));
		reqSet.add(new ConfVO("Bytes Out", CallMarshallerUtil.TX, (long)20*1024*1024, (short)119,"bytes-out"));
		reqSet.add(new ConfVO("CPU Duration", RequestMarshallerUtil.CPUTIME, (long)2000, (short)2,"cpu-duration"));
		reqSet.add(new ConfVO("Transaction Incomplete",RequestMarshallerUtil.HAS_TXN_INCOMPLETE,(long)0,(short)16,null));
		reqSet.add(new ConfVO("Transaction TimedOut",RequestMarshallerUtil.HAS_TXN_TIMEDOUT,(long)0,(short)17,null));
		reqSet.add(new ConfVO("Transaction RolledBack",RequestMarshallerUtil.HAS_TXN_ROLLEDBACK,(long)0,(short)18,null));
		return reqSet;
	}
	
	/**
	 * Visits each element child of the root in document order; text and comment nodes are skipped.
	 * HTTP ignore entries gather in responseCodeVsIndex and reach Configuration only once the loop
	 * ends.
	 */
	void visitElement_Instrumentation(Element element) throws Exception
	{
		NodeList nodes =element.getChildNodes();
		Map<Integer,ArrayList<String>> responseCodeVsIndex=new HashMap<Integer,ArrayList<String>>();
		for(int i=0;i<nodes.getLength();i++)
		{
			Node node=nodes.item(i);
			switch(node.getNodeType())
			{
			case Node.ELEMENT_NODE:
			{
				Element nodeElement=(Element)node;
				if(nodeElement.getTagName().equals("Monitoring-Server"))
				{
					visitElement_server(nodeElement);
					break;
				}
				else if(nodeElement.getTagName().equals("Request"))
				{
					//request Type Configuration Specific
					CallThresholds[] callThresholdsArray=new CallThresholds[ObjectMapper.getTotalNoCallTypes()];
					String reqTypeString=visitElement_request(nodeElement,callThresholdsArray);
					// The returned string is the value of the last type or url attribute read. A
					// Request with no type attribute returns null here, which getRequestType turns
					// into an IllegalArgumentException.
					int request_Type=getRequestType(reqTypeString);
					//Call Types
					requestType requestTypeEnum=requestType.values()[request_Type];
					visitElement_RequestChildrenNodes(nodeElement, requestTypeEnum,callThresholdsArray,null);
					break;
				}
				else if(nodeElement.getTagName().equals("Constants"))
				{
					visitElement_constants(nodeElement);
					break;
				}
				else if(nodeElement.getTagName().equals("http-ignore-failures"))
				{
					visitElement_httpFailures(nodeElement,responseCodeVsIndex);
					break;
				}
				else if(nodeElement.getTagName().equals("http-https-failure-ignore-list"))
				{
					// Replaces the map rather than adding to it, so entries from earlier
					// http-ignore-failures or ignore-list elements are dropped. Later
					// http-ignore-failures elements add into the new map.
					responseCodeVsIndex=new HashMap<Integer,ArrayList<String>>();
					visitElement_httpFailureIgnoreList(nodeElement,responseCodeVsIndex);
					break;
				}
				else if(nodeElement.getTagName().equals("event-config"))
				{
					visitElement_eventConfig(nodeElement);
					break;
				}
				else if(nodeElement.getTagName().equals("url-config"))
				{
					// url-config thresholds have no request type, so null is passed below. The
					// children then reach only the URL maps, and setParsedThresholdByRequestType
					// stores nothing for them.
					CallThresholds[] callThresholdsArray=new CallThresholds[ObjectMapper.getTotalNoCallTypes()];
					String url=visitElement_request(nodeElement,callThresholdsArray);
					visitElement_RequestChildrenNodes(nodeElement, null,callThresholdsArray,url);
				}
			}
			break;

			}
		}
		// Always called, even with an empty map when the document has no HTTP ignore elements.
		Configuration.setHttpIgnoreConf(responseCodeVsIndex);
	}



	/**
	 * Reads each event element and stores its repeat frequency, clear time and clear-on-restart
	 * flag. An attribute left out keeps the value an earlier event-config gave the same event
	 * name, or falls back to a built-in default. ThreadPool children are read only for the
	 * TE_LONG_RUNNING_JOBS event.
	 */
	private void visitElement_eventConfig(Element element) 
	{
		NodeList nodes =element.getChildNodes();
		for(int i=0;i<nodes.getLength();i++)
		{
			Node node=nodes.item(i);
			switch(node.getNodeType())
			{
			case Node.ELEMENT_NODE:
			{
				Element nodeElement=(Element)node;
				if(nodeElement.getTagName().equals("event"))
				{
					// getAttribute returns "" for an attribute that is absent, and that is turned
					// into a null name here.
					String eventName = nodeElement.getAttribute("name").equals("")?null:nodeElement.getAttribute("name");
					boolean hasEventConfig=Configuration.hasEventConfig(eventName);
					// Order of precedence: the attribute, then the value already stored for this
					// event, then 30000 * 10 = 300000.
					Long repeatFreq = nodeElement.getAttribute("repeat-frequency").equals("")?(hasEventConfig?Configuration.getEventRepeatFreq(eventName):30000*10):Long.valueOf(nodeElement.getAttribute("repeat-frequency"));
					// The lower bound is 300000 whatever the message says; for example,
					// repeat-frequency="120000" throws.
					if(repeatFreq< 30000*10)
					{
						throw new RuntimeException("Min event repeat frequency:30000. Event Name wrongly configured is :" + eventName);
					}
					// With no attribute and no earlier value this stays null, and the range check
					// below lets null through.
					Long clearEvent = nodeElement.getAttribute("if-resolved-clear-after").equals("")?(hasEventConfig?Configuration.getEventClearTime(eventName):null):Long.valueOf(nodeElement.getAttribute("if-resolved-clear-after"));
					// The lower bound is 6 * 10 * 1000 = 60000; for example,
					// if-resolved-clear-after="30000" throws.
					if(clearEvent != null && clearEvent< 6*10*1000)
					{
						throw new RuntimeException("Min event clear Time :6000. Event Name wrongly configured is :" + eventName);
					}
					// Boolean.valueOf yields true only for "true", ignoring case; any other
					// non-empty text gives false.
					Boolean clearEventOnRestart = nodeElement.getAttribute("clear-event-on-restart").equals("")?(hasEventConfig?Configuration.getClearEventOnRestart(eventName):false):Boolean.valueOf(nodeElement.getAttribute("clear-event-on-restart"));
					Configuration.addEventConfig(eventName,clearEvent, repeatFreq,clearEventOnRestart);
					NodeList eventChildren=nodeElement.getChildNodes();
					for(int j=0;j<eventChildren.getLength();j++)
					{
						Node child=eventChildren.item(j);
						if(child.getNodeType()==Node.ELEMENT_NODE)
						{
							Element childElement=(Element)child;
							if(eventName.equals("TE_LONG_RUNNING_JOBS"))
							{
								if(childElement.getTagName().equals("ThreadPool"))
								{
									String tpName = childElement.getAttribute("name");
									// Defaults are 3600000 for duration-threshold and 0 for
									// count-threshold when the attribute is left out.
									Integer durationThreshold = childElement.getAttribute("duration-threshold").equals("")?3600000:Integer.valueOf(childElement.getAttribute("duration-threshold"));
									Integer countThreshold = childElement.getAttribute("count-threshold").equals("")?0:Integer.valueOf(childElement.getAttribute("count-threshold"));
									Configuration.addTEConf(tpName,durationThreshold,countThreshold);
								}
							}
						}
					}
				}
			}
			break;
			}
		}
		
	}

	/**
	 * Reads the ip and port attributes into local variables only; nothing is stored in the scanner
	 * or in Configuration.
	 */
	void visitElement_server(Element element) throws Exception {
		NamedNodeMap attrs=element.getAttributes();
		for(int i=0;i<attrs.getLength();i++)
		{
			Attr attr=(Attr)attrs.item(i);
			if(attr.getName().equals("ip"))
			{
				String ip=attr.getValue();
			}
			if(attr.getName().equals("port"))
			{
				String port=attr.getValue();
			}
		}
		
	}
	
	/**
	 * Maps each response code of the element to the list of its url child texts, or to null when
	 * there are none. All codes of one element share that same list object.
	 */
	void visitElement_httpFailures(Element element,Map<Integer,ArrayList<String>> responseCodeVsIndex) throws Exception
	{
		NamedNodeMap attrs=element.getAttributes();
		ArrayList<String> urls=new ArrayList<String>();
		NodeList nodes =element.getChildNodes();
		for(int i=0;i<nodes.getLength();i++)
		{
			Node node=nodes.item(i);
			switch(node.getNodeType())
			{
			case Node.ELEMENT_NODE:
			{
				Element nodeElement=(Element)node;
				if(nodeElement.getTagName().equals("url"))
				{
					urls.add(nodeElement.getTextContent());
				}
			}
			break;

			}
		}
		// Both ends of the range must be present for it to apply; with only one of them, just
		// response_codes is used.
		Integer codeFrom= element.getAttribute("response_code_from").equals("")?null:Integer.valueOf(element.getAttribute("response_code_from"));
		Integer codeTo= element.getAttribute("response_code_to").equals("")?null:Integer.valueOf(element.getAttribute("response_code_to"));
		String respCodes = element.getAttribute("response_codes").equals("")?null:element.getAttribute("response_codes");
		// An empty list turns into null, which addToArrayList treats as "every URL".
		urls=(urls.size()==0)?null:urls;
		if(respCodes != null)
		{
			// Split on commas with no trimming, so "404, 500" throws NumberFormatException on "
			// 500".
			String[] split=respCodes.split(",");
			for(int i=0;i<split.length;i++)
			{
				Integer respCode= Integer.valueOf(split[i]);
				// A code already present throws. This covers earlier elements that wrote into the
				// same map, and a code that appears in both the list and the range, e.g.
				// response_codes="500" with a range of 500 to 503.
				if(responseCodeVsIndex.containsKey(respCode))
				{
					throw new Exception("HTTP ignore failures configured more than once for response code:"+respCode);
				}
				responseCodeVsIndex.put(respCode, urls);
			}
		}
		if(codeFrom != null && codeTo !=null)
		{
			// The range includes both ends, so 500 to 503 adds four codes; a from value above to
			// adds none.
			for(int respCode=codeFrom;respCode<=codeTo;respCode++)
			{
				if(responseCodeVsIndex.containsKey(respCode))
				{
					throw new Exception("HTTP ignore failures configured more than once for response code:"+respCode);
				}
				responseCodeVsIndex.put(respCode, urls);
			}
		}
	}
	
	/**
	 * For each ignore child, adds its url (or, if there is no url, its domain) to every listed
	 * code and to every code in the inclusive range. Unlike visitElement_httpFailures, a repeated
	 * code is merged rather than rejected.
	 */
	void visitElement_httpFailureIgnoreList(Element element,Map<Integer,ArrayList<String>> responseCodeVsIndex) throws Exception
	{
		NamedNodeMap attrs=element.getAttributes();
		NodeList nodes =element.getChildNodes();
		for(int i=0;i<nodes.getLength();i++)
		{
			Node node=nodes.item(i);
			switch(node.getNodeType())
			{
			case Node.ELEMENT_NODE:
			{
				Element nodeElement=(Element)node;
				if(nodeElement.getTagName().equals("ignore"))
				{
					Integer codeFrom= nodeElement.getAttribute("response-code-from").equals("")?null:Integer.valueOf(nodeElement.getAttribute("response-code-from"));
					Integer codeTo= nodeElement.getAttribute("response-code-to").equals("")?null:Integer.valueOf(nodeElement.getAttribute("response-code-to"));
					String respCodes = nodeElement.getAttribute("response-codes").equals("")?null:nodeElement.getAttribute("response-codes");
					String url= nodeElement.getAttribute("url").equals("")?null:nodeElement.getAttribute("url");
					// domain is used only when url is absent; with neither present the entry stays
					// null, meaning every URL.
					url=(url==null && !nodeElement.getAttribute("domain").equals(""))?nodeElement.getAttribute("domain"):url;
					if(respCodes != null)
					{
						String[] split=respCodes.split(",");
						for(int responseCodeIndex=0;responseCodeIndex<split.length;responseCodeIndex++)
						{
							Integer respCode= Integer.valueOf(split[responseCodeIndex]);
							addToArrayList(responseCodeVsIndex, respCode, url);
						}
					}
					if(codeFrom != null && codeTo !=null)
					{
						for(int respCode=codeFrom;respCode<=codeTo;respCode++)
						{
							addToArrayList(responseCodeVsIndex, respCode, url);
						}
					}
				}
			}
			}
		}
	}

	/**
	 * A null value in the map means the code is ignored for all URLs, and that case always wins.
	 * For example: 404 with url a gives [a], then 404 with no url gives null, then 404 with url b
	 * still gives null.
	 */
	private void addToArrayList(Map<Integer, ArrayList<String>> responseCodeVsIndex, Integer respCode,String url) 
	{
		if(url==null)//this means that ignore failure of this response code is mandatory for all urls
		{
			responseCodeVsIndex.put(respCode, null);
			return;
		}
		if(responseCodeVsIndex.containsKey(respCode) && responseCodeVsIndex.get(respCode)==null)//If already false positive has been configured for all the urls for this response code then dont add anything
		{
			return;
		}
		ArrayList<String> urlList=responseCodeVsIndex.get(respCode);
		if(urlList==null)
		{
			urlList=new ArrayList<String>();
			responseCodeVsIndex.put(respCode, urlList);
		}
		// Appends without checking for repeats, so the same URL given twice appears twice.
		urlList.add(url);
	}

	/**
	 * Turns the attributes of a Request or url-config element into a Threshold array for the
	 * request call type. It also builds a ConfVO issue set and records param-id-to-threshold maps
	 * for the custom and URL stores. It fills the request slot of callThresholdsArray and returns
	 * the type or url value, whichever attribute came last.
	 */
	String visitElement_request(Element element,CallThresholds[] callThresholdsArray) throws Exception {
		// Initiate
		int request_Type = 10;
		Set<ConfVO> reqSet = new HashSet<ConfVO>();
		CallConf callConf = ObjectMapper.getCallConfByXmlTag("Request");
		Threshold[] thresholds = new Threshold[callConf.getNoOfParams()];
		int totalThresholdsGenerated = 0;
		// Stays null for an element with no type attribute; the default and custom stores are then
		// skipped below.
		requestType requestTypeEnum = null;
		String url = null;
		String returnString = null;
		// Gets param id to scaled value for each attribute that passes through getThreshold; it
		// feeds the custom and URL threshold maps.
		Map<Integer, Long> paramIDVsThreshold = new HashMap<Integer,Long>();
		//This map holds params for which threshold issue called should be created. 
		Map<Integer, Long> specialParamIDVsThreshold = new HashMap<Integer,Long>();
		
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			if (attr.getName().equals("type")) {
				// get request Type & request Type Inner ID
				String type = attr.getValue();
				returnString=type;
				request_Type = getRequestType(type);
				requestTypeEnum = requestType.values()[request_Type];
			}
			else if (attr.getName().equals("url")) {
				returnString=attr.getValue();
				url=attr.getValue();
			}
			else if (attr.getName().equals("duration")) {
				// The value is parsed here for the ConfVO, and getThreshold parses the same
				// attribute a second time for the Threshold.
				long duration = new Long(attr.getValue()).longValue();
				Threshold threshold = getThreshold(callConf, attr,paramIDVsThreshold);
				short issueId = threshold.getParamConf().getIssueId();
				reqSet.add(new ConfVO("Request Duration",CallMarshallerUtil.CALL_DURATION,duration,issueId,attr.getName()));
				// Thresholds are packed in attribute order from slot 0, so the slot index does not
				// stand for a fixed param.
				thresholds[totalThresholdsGenerated++] = threshold;
			}
			else if (attr.getName().equals("has-error")) {
				// The parsed value is used only to check that it is numeric; the Threshold is
				// built by getThreshold.
				int error = new Long(attr.getValue()).intValue();
				Threshold threshold = getThreshold(callConf, attr,paramIDVsThreshold);
				thresholds[totalThresholdsGenerated++] = threshold;
			}
			else if (attr.getName().equals("no-of-remote-calls")) {
				// ignored at request level
			}
			else if (attr.getName().equals("no-of-iam-calls")) {
				int noOfIAMCalls = new Long(attr.getValue()).intValue();
				Threshold threshold = getThreshold(callConf, attr,paramIDVsThreshold);
				short issueId = threshold.getParamConf().getIssueId();
				reqSet.add(new ConfVO("No. of IAM Calls",RequestMarshallerUtil.NO_OF_IAM_CALLS,(long)noOfIAMCalls,issueId,attr.getName()));
				thresholds[totalThresholdsGenerated++] = threshold;
			}
			else if (attr.getName().equals("memory-allocated")) {
				double memoryAllocated = Double.parseDouble(attr.getValue());
				Long minVal=20l;
				// The floor of 20 applies only to the ConfVO value; getThreshold re-reads the raw
				// attribute. For memory-allocated="5", the ConfVO gets 20 * 1048576 = 20971520 and
				// the Threshold gets 5 * 1048576 = 5242880.
				memoryAllocated=memoryAllocated<minVal?minVal:memoryAllocated;
				long multiplier=(tagNameVsMultiplier.get(attr.getName())!=null)?tagNameVsMultiplier.get(attr.getName()):1l;
				Threshold threshold = getThreshold(callConf, attr,paramIDVsThreshold,multiplier);
				short issueId = threshold.getParamConf().getIssueId();
				reqSet.add(new ConfVO("Memory Allocated",RequestMarshallerUtil.MEMORY_ALLOCATED,(long)(memoryAllocated*multiplier),issueId,attr.getName()));
				thresholds[totalThresholdsGenerated++] = threshold;
			}
			else if (attr.getName().equals("bytes-in")) {
				double bytesIn = Double.parseDouble(attr.getValue());
				long multiplier=(tagNameVsMultiplier.get(attr.getName())!=null)?tagNameVsMultiplier.get(attr.getName()):1l;
				Threshold threshold = getThreshold(callConf, attr,paramIDVsThreshold,multiplier);
				short issueId = threshold.getParamConf().getIssueId();
				reqSet.add(new ConfVO("Bytes In",CallMarshallerUtil.RX,(long)(bytesIn*multiplier),issueId,attr.getName()));
				thresholds[totalThresholdsGenerated++] = threshold;
			}
			else if (attr.getName().equals("bytes-out")) {
				double bytesOut = Double.parseDouble(attr.getValue());
				long multiplier=(tagNameVsMultiplier.get(attr.getName())!=null)?tagNameVsMultiplier.get(attr.getName()):1l;
				Threshold threshold = getThreshold(callConf, attr,paramIDVsThreshold,multiplier);
				short issueId = threshold.getParamConf().getIssueId();
				reqSet.add(new ConfVO("Bytes Out",CallMarshallerUtil.TX,(long)(bytesOut*multiplier),issueId,attr.getName()));
				thresholds[totalThresholdsGenerated++] = threshold;
			}
			else if (attr.getName().equals("cpu-duration")) {
				long cpuduration = new Long(attr.getValue()).longValue();
				Threshold threshold = getThreshold(callConf, attr,paramIDVsThreshold);
				short issueId = threshold.getParamConf().getIssueId();
				reqSet.add(new ConfVO("CPU Duration",RequestMarshallerUtil.CPUTIME,cpuduration,issueId,attr.getName()));
				thresholds[totalThresholdsGenerated++] = threshold;
			} else if (attr.getName().equals("long-running")) {
				long longRunningDuration = new Long(attr.getValue()).longValue();
				// Goes only into the call-summary issue map under param id 13; it adds no
				// Threshold and no ConfVO.
				specialParamIDVsThreshold.put(13, longRunningDuration);
			}
			else if(attr.getName().equals("instrument-needed"))
			{
				// Boolean.valueOf gives 1 only for "true" in any case and 0 for anything else, and
				// the result goes into the shared constants map.
				int instrumentEnabled=(Boolean.valueOf(attr.getValue()))?1:0;
				Configuration.addInConstantsMap(Constants.INSTRUMENT_FOR_SCHEDULES, Integer.valueOf(instrumentEnabled));
			}
		}
		// Default Thresholds are requried always hence irrespective of the customers configuration we are loading it.
		reqSet.add(new ConfVO("Request Failure", CallMarshallerUtil.IS_FAILED, (long)0, (short)102, null));
		// These four entries, together with Request Failure above, are added whatever attributes
		// are present.
		reqSet.add(new ConfVO("Connection Leak", RequestMarshallerUtil.NO_OF_CONNECTIONS_UNRETURNED, (long)0, (short)22, null));
		reqSet.add(new ConfVO("Transaction Incomplete",RequestMarshallerUtil.HAS_TXN_INCOMPLETE,(long)0,(short)16,null));
		reqSet.add(new ConfVO("Transaction TimedOut",RequestMarshallerUtil.HAS_TXN_TIMEDOUT,(long)0,(short)17,null));
		reqSet.add(new ConfVO("Transaction RolledBack",RequestMarshallerUtil.HAS_TXN_ROLLEDBACK,(long)0,(short)18,null));
		// The issue set and call-summary map are passed on only when a type was given, and both
		// helpers store only in default mode.
		if(requestTypeEnum != null)
		{
			addToDefaultThresholds(request_Type,reqSet);
			addToCallSummIssueThresholds(request_Type, callConf.getCallId(),specialParamIDVsThreshold);
		}
		// Uses the parsed type, or the starting value 10 when the element has no type attribute.
		Configuration.addToReqStatsHolder(request_Type);
		// Slots past totalThresholdsGenerated stay null.
		CallThresholds requestThresholds = new CallThresholds(callConf, thresholds);
		callThresholdsArray[callConf.getIndexInCallThresholdsArray()] = requestThresholds;
		// In custom mode, a Request element reaches addCustomThresholds because it has a type, and
		// a url-config reaches addToURLThresholds because it has a url. Each helper ignores the
		// element that lacks its key.
		if(isCustomThreshold)
		{
			addCustomThresholds(requestTypeEnum,callConf.getCallId(),paramIDVsThreshold,null);
			addToURLThresholds(url,callConf.getCallId(),paramIDVsThreshold,null);
		
		}
		return returnString;
	}
	/**
	 * Same lookup as the inline multiplier expressions in this class: a listed MB attribute gets
	 * 1048576, any other name gets 1.
	 */
	static Long getMultiplierForParam(String paramName)
	{
		return (tagNameVsMultiplier.get(paramName)!=null)?tagNameVsMultiplier.get(paramName):1l;
	}
	private Threshold getThreshold(CallConf callConf,Attr attr,Map<Integer, Long> paramIDVsThreshold) throws Exception
	{
		return getThreshold(callConf,attr,paramIDVsThreshold,1l);
	}
	/**
	 * Looks up the ParamConf named by the attribute and throws IllegalArgumentException if this
	 * call type has none. It scales the parsed value and truncates it to long, then records it in
	 * paramIDVsThreshold under the param id. For example, bytes-in="1.5" with multiplier 1048576
	 * gives 1572864.
	 */
	private Threshold getThreshold(CallConf callConf,Attr attr,Map<Integer, Long> paramIDVsThreshold,long multiplier) throws Exception
	{
		String paramName = attr.getName();
		ParamConf paramConf=callConf.getParamConf(paramName);
		if(paramConf==null)
		{
			throw new IllegalArgumentException("Illegal Parameter Configured: "+paramName+" for callType: "+callConf.getDisplayName());
		}
		double threshold = Double.parseDouble(attr.getValue());
		Threshold thresholdObj= new Threshold((long)(threshold*multiplier),paramConf);
		paramIDVsThreshold.put(paramConf.getParamId(), thresholdObj.getThreshold());
		return thresholdObj;
	}
	
	/**
	 * Visits every child node, then stores the filled array for the request type. That store
	 * happens only in default mode with a non-null type.
	 */
	private void visitElement_RequestChildrenNodes(Element element, requestType requestTypeEnum,CallThresholds[] callThresholdsArray,String url) throws Exception {
		NodeList nodes =element.getChildNodes();
		for(int i=0;i<nodes.getLength();i++)
		{
			Node node=nodes.item(i);
			visitElement_RequestChildNode(node,requestTypeEnum,callThresholdsArray, url);
		}
		setParsedThresholdByRequestType(requestTypeEnum, callThresholdsArray);
	}
	
	/**
	 * Only element children are call types; text, whitespace and comment nodes fall through the
	 * switch.
	 */
	private void visitElement_RequestChildNode(Node node, requestType requestTypeEnum,CallThresholds[] callThresholdsArray,String url) throws Exception {
		switch(node.getNodeType())
		{
		case Node.ELEMENT_NODE:
		{
			Element nodeElement=(Element)node;
			visitElement_CallType(nodeElement,requestTypeEnum,callThresholdsArray,url);
		}
		break;
		}
	}

	/**
	 * Turns one call-type child element into the Threshold array for its slot. Each attribute is
	 * routed to one of three places: trace params to the trace map, "hits" to the call-summary
	 * map, and everything else to the thresholds array. It then passes the maps to the URL,
	 * custom, default-trace and call-summary helpers, each gated by its own mode and key.
	 */
	private void visitElement_CallType(Element element, requestType requestTypeEnum,CallThresholds[] callThresholdsArray,String url) throws Exception
	{
		CallConf callConf= ObjectMapper.getCallConfByXmlTag(element.getTagName());
		if(callConf==null)
		{
			// Tags that ObjectMapper does not know as call types are rejected before any attribute
			// is read.
			throw new IllegalArgumentException("Illegal callType Configured: "+element.getTagName());
		}
		Map<Integer,Long> paramIDVsThreshold=new HashMap<Integer,Long>();
		Map<Integer,Long> traceParamsVsThreshold=new HashMap<Integer,Long>();
		
		int idxInCallThresArray=callConf.getIndexInCallThresholdsArray();
		Threshold[] thresholds=new Threshold[callConf.getNoOfParams()];
		int totalThresholdsGenerated=0;
		NamedNodeMap attrs=element.getAttributes();
		Map<Integer,Long> callSummParamIDVsThreshold =new HashMap<Integer,Long>();
		for(int i=0;i<attrs.getLength();i++)
		{
			Attr attr=(Attr)attrs.item(i);
			// The same MB-to-bytes factor applies to trace values, e.g. trace_max_rx="2" is stored
			// as 2097152.
			long multiplier=(tagNameVsMultiplier.get(attr.getName())!=null)?tagNameVsMultiplier.get(attr.getName()):1l;
			int paramID=callConf.getParamConf(attr.getName()).getParamId();
			// Trace params skip getThreshold, so they appear in neither paramIDVsThreshold nor the
			// Threshold array.
			if(Configuration.traceParams.contains(attr.getName()))
			{
				long traceThreshold=(long)(Double.parseDouble(attr.getValue())*multiplier);
				traceParamsVsThreshold.put(paramID, traceThreshold);
			}
			else
			{
				Threshold threshold=getThreshold(callConf, attr,paramIDVsThreshold,multiplier);
				if(attr.getName().equals("hits"))
				{
					// hits is recorded in paramIDVsThreshold by getThreshold, but it takes no slot
					// in the thresholds array.
					callSummParamIDVsThreshold.put(paramID, threshold.getThreshold());
				}
				else
				{
				    thresholds[totalThresholdsGenerated++]=threshold;
				}
			}
		}
		addToURLThresholds(url,callConf.getCallId(),paramIDVsThreshold,traceParamsVsThreshold);
		addCustomThresholds(requestTypeEnum,callConf.getCallId(),paramIDVsThreshold,traceParamsVsThreshold);
		addToDefaultTraceThresholds(requestTypeEnum,callConf.getCallId(),traceParamsVsThreshold);
		if(requestTypeEnum!=null)addToCallSummIssueThresholds(requestTypeEnum.ordinal(), callConf.getCallId(), callSummParamIDVsThreshold);
		// Assigned after the helpers run; a second element with the same tag under one parent
		// overwrites this slot.
		callThresholdsArray[idxInCallThresArray]=new CallThresholds(callConf, thresholds);
	}
	
	private void addToDefaultThresholds(int request_type,Set<ConfVO> reqSet)
	{
		// Default-mode gate for the per-request-type issue ConfVO set.
		if(isDefaultThreshold)instrumentThresholds.addInDefaultConfigurationMap(request_type, reqSet);
	}
	
	private void addToDefaultTraceThresholds(requestType requestTypeEnum,short callId,Map<Integer,Long> traceParamsVsThreshold)
	{
		// Trace thresholds are keyed by request type and call id together, so url-config elements
		// (null type) never reach them.
		if(isDefaultThreshold && requestTypeEnum!=null)instrumentThresholds.addInDefaultTraceThresholds(new ReqCallType(requestTypeEnum.ordinal(),callId), traceParamsVsThreshold);
	}
	
	/**
	 * Needs both custom mode and a request type. The trace map is optional because request-level
	 * attributes pass null for it.
	 */
	private void addCustomThresholds(requestType requestTypeEnum,short callId,Map<Integer,Long> paramIDVsThreshold,Map<Integer,Long> traceParamsVsThreshold)
	{
		if(isCustomThreshold && requestTypeEnum!=null)
		{
			ReqCallType reqCallType=new ReqCallType(requestTypeEnum.ordinal(),callId);
			instrumentThresholds.addToCustomThresholds(reqCallType,paramIDVsThreshold);
			if(traceParamsVsThreshold!=null)instrumentThresholds.addToCustomTraceThresholds(reqCallType,traceParamsVsThreshold);
			
		}
	}
	
	/**
	 * Needs both custom mode and a url, so it acts only inside url-config elements.
	 */
	private void addToURLThresholds(String url,short callType,Map<Integer,Long> paramIDVsThreshold,Map<Integer,Long> traceParamsVsThreshold)
	{
		if(isCustomThreshold && url!=null)
		{
			instrumentThresholds.addToURLThresholds(url,callType,paramIDVsThreshold);
			if(traceParamsVsThreshold!=null)instrumentThresholds.addToURLTraceThresholds(url,callType,traceParamsVsThreshold);
		}
	}
	
	/**
	 * Default-mode gate; callers pass the request type as an ordinal.
	 */
	private void addToCallSummIssueThresholds(int reqType,short callType,Map<Integer,Long> paramIDVsThreshold)
	{
		if(isDefaultThreshold)
			instrumentThresholds.addInCallSummIssueThresholds(reqType, callType, paramIDVsThreshold);
	}
	
	/**
	 * Stores the whole call-thresholds array for the request type; later calls for the same type
	 * go to the same addInDefaultCallThresholdsMap.
	 */
	private void setParsedThresholdByRequestType( requestType request,CallThresholds[] callThresholdsArray) throws Exception
	{
		if(isDefaultThreshold && request!=null)instrumentThresholds.addInDefaultCallThresholdsMap(request.ordinal(), callThresholdsArray);
	}

	/**
	 * Any failure in valueOf, including an unknown name or a null name, becomes the same
	 * IllegalArgumentException.
	 */
	private int getRequestType(String typeName) {
		try{
		return requestType.valueOf(typeName).ordinal();
		}catch(Exception e){
		throw new IllegalArgumentException("Illegal Request Type Configured");
		}
	}

	/**
	 * Each known attribute is checked on its own, and attributes with unknown names are skipped.
	 * Each value is written into the shared Configuration constants map, with the bounds and
	 * floors shown.
	 */
	void visitElement_constants(Element element) throws Exception
	{
		NamedNodeMap attrs=element.getAttributes();
		for(int i=0;i<attrs.getLength();i++)
		{
			Attr attr=(Attr)attrs.item(i);
			if(attr.getName().equals("trace_length"))
			{
				int length = new Long(attr.getValue()).intValue();
				// Values of 10 or below are replaced by 20: trace_length="8" stores 20, while "11"
				// stores 11.
				length=(length>10)?length:20;
				Configuration.addInConstantsMap(Constants.TRACE_LENGTH, new Integer(length));
			}
			if(attr.getName().equals("no_of_rows_iterated"))
			{
				int length = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Constants.NO_OF_ROWS_ITERATED, new Integer(length));
			}
			if(attr.getName().equals("sql_call_duration"))
			{
				int duration = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Constants.SQL_CALL_DURATION, new Integer(duration));
			} 
			if(attr.getName().equals("call_duration"))
			{
				int duration = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Constants.CALL_DURATION, new Integer(duration));
			}
			if(attr.getName().equals("max_metric_data_size"))
			{
				int size = new Long(attr.getValue()).intValue();
				// 100000 itself is allowed; 100001 throws.
				if(size>100000)
				{
					throw new Exception("max-metric-data-size should be less than 100000");
				}
				Configuration.addInConstantsMap(Constants.MAX_METRIC_DATA_SIZE, new Integer(size));
			} 
			if(attr.getName().equals("has_http"))
			{
				int length = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Constants.HAS_HTTP, new Integer(length));
			}
			if(attr.getName().equals("connection_call_duration"))
			{
				int duration = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Constants.CONNECTION_CALL_DURATION, new Integer(duration));
			}
			if(attr.getName().equals("metric_queue_size"))
			{
				int queueSize = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Constants.QUEUE_SIZE, new Integer(queueSize));
			}
			if(attr.getName().equals("metric_data_size"))
			{
				int queueSize =  new Long(attr.getValue()).intValue();
				// Boolean.getBoolean reads a JVM system property, so setting
				// disableMaxPayloadCheck to true lets values above 40000 through.
				if(queueSize>40000 && !Boolean.getBoolean("com.zoho.instrument.disableMaxPayloadCheck"))
				{
					throw new Exception("metric data size should be less than 40000");
				}
				Configuration.addInConstantsMap(Constants.METRIC_DATA_SIZE, new Integer(queueSize));
			}
			if(attr.getName().equals("metric_grouper_size"))
			{
				int queueSize =  new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Constants.METRIC_GROUP_SIZE, new Integer(queueSize));
			}
			if(attr.getName().equals("cpu-hogging-threshold-web"))
			{
				int value =  new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Constants.CPU_HOGGING_THRESHOLD_WEB, new Integer(value));
			}
            if(attr.getName().equals("cpu-hogging-threshold-schedule"))
			{
				int value =  new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Constants.CPU_HOGGING_THRESHOLD_SCHEDULES, new Integer(value));
			}
            if(attr.getName().equals("cpu-hogging-percentage-web"))
            {
            	Configuration.addInConstantsMap(Constants.CPU_HOGGING_PERCENTAGE_FOR_WEB, new Integer(attr.getValue()));
            }
            if(attr.getName().equals("cpu-hogging-percentage-schedule"))
            {
            	Configuration.addInConstantsMap(Constants.CPU_HOGGING_PERCENTAGE_FOR_SCHEDULES, new Integer(attr.getValue()));
            }
            if(attr.getName().equals("inner-array-size"))
            {
            	Configuration.addInConstantsMap(Constants.INNER_ARRAY_SIZE, new Integer(attr.getValue()));
            }
            if(attr.getName().equals("outer-array-size"))
            {
            	Configuration.addInConstantsMap(Constants.OUTER_ARRAY_SIZE, new Integer(attr.getValue()));
            }
            if(attr.getName().equals("max-params-per-packet"))
            {
            	Configuration.addInConstantsMap(Constants.MAX_PARAMS_PER_PACKET, new Integer(attr.getValue()));
            }
            if(attr.getName().equals("io-data-interval"))
            {
            	Configuration.addInConstantsMap(Constants.IO_DATA_INTERVAL, new Integer(attr.getValue()));
            }
            if(attr.getName().equals("disable-gclistener"))
            {
            	// disable-gclistener and enable-devview store 1 or 0, while the enable-mem-map,
            	// enable-histogram and enable-devdiff flags below store 1 or -1.
            	int disableGCListener = (Boolean.valueOf(attr.getValue()) == true?1:0);
            	Configuration.addInConstantsMap(Constants.DISABLE_GCLISTENER, Integer.valueOf(disableGCListener));
            }
            if(attr.getName().equals("gc-duration-threshold"))
            {
            	Integer gcDurationThreshold = Integer.valueOf(attr.getValue());
            	Configuration.addInConstantsMap(Constants.GC_DURATION_THRESHOLD, gcDurationThreshold);
            }
            if(attr.getName().equals("mem-pool-free-percentage-threshold"))
            {
            	Integer memPoolUsageThres = Integer.valueOf(attr.getValue());
            	Configuration.addInConstantsMap(Constants.MEM_POOL_FREE_PERCENTAGE_THRESHOLD, memPoolUsageThres);
            }
            if(attr.getName().equals("young-to-old-promotion-percentage"))
            {
            	Integer promotionPercentage = Integer.valueOf(attr.getValue());
            	Configuration.addInConstantsMap(Constants.YOUNG_TO_OLD_PERCENTAGE, promotionPercentage);
            }
            if(attr.getName().equals("enable-mem-map"))
            {
            	int enable = (Boolean.valueOf(attr.getValue()) == true?1:-1);
            	Configuration.addInConstantsMap(Constants.ENABLE_MEM_MAP, Integer.valueOf(enable));
            }
            if(attr.getName().equals("enable-histogram"))
            {
            	int enable = (Boolean.valueOf(attr.getValue()) == true?1:-1);
            	Configuration.addInConstantsMap(Constants.ENABLE_HISTOGRAM, Integer.valueOf(enable));
            }
            if(attr.getName().equals("enable-devdiff"))
            {
            	int enable = (Boolean.valueOf(attr.getValue()) == true?1:-1);
            	Configuration.addInConstantsMap(Constants.ENABLE_DEV_DIFF, Integer.valueOf(enable));
            }
            if(attr.getName().equals("enable-devview"))
            {
            	int enableDevView = (Boolean.valueOf(attr.getValue()) == true?1:0);
            	Configuration.addInConstantsMap(Constants.ENABLE_DEVVIEW, Integer.valueOf(enableDevView));
            }
            if(attr.getName().equals("tomcat-metric-poll-interval"))
            {
            	Configuration.addInConstantsMap(Constants.TOMCAT_METRIC_POLL_INTERVAL, new Integer(attr.getValue()));
            }
            if(attr.getName().equals("tomcat-threads-exhausted-threshold"))
            {
            	int percent =  new Integer(attr.getValue());
            	Configuration.addInConstantsMap(Constants.TOMCAT_THREADS_USED_THRES, Integer.valueOf(percent));
            }
            if(attr.getName().equals("hanged-threads-threshold"))
            {
            	int duration =  Integer.valueOf(attr.getValue());
            	// Raised to a floor of 300000: "120000" stores 300000, and "600000" stays as it
            	// is.
            	duration = duration < 300000 ? 300000: duration;
            	Configuration.addInConstantsMap(Constants.HANGED_THREAD_THRESHOLD, Integer.valueOf(duration));
            }
		}
	}
}
