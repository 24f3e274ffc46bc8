/*
 * Base class for extractors. Each subclass supplies its rule list and an extract step, and this
 * class supplies the rule lookup and the readers for the file name and size. The MetadataHolder of
 * the matched rule says whether each value comes from the request body or from a header, and which
 * key or header name holds it.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy.metadataextractor;

import com.zoho.log360.casb.crps.policy.sessionpolicy.rulematcher.CriteriaXmlParser;
import com.zoho.log360.casb.crps.policy.sessionpolicy.rulematcher.MetadataHolder;
import com.zoho.log360.casb.crps.policy.sessionpolicy.rulematcher.Rule;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.List;

import org.json.JSONObject;

public abstract class MetaDataExtractor {

	public abstract JSONObject extract(FullProxyRequest reqObject,Rule rule, JSONObject metadata);	

	public abstract List<Rule> getRules();
	
	/**
	 * Rules are tried in list order and the first that accepts the request is returned. Null means
	 * none accepted it.
	 */
	public Rule getFilterdRule( ProxyRequest request ) {
		
		List<Rule> ruleList = getRules();
		
		for(Rule rule : ruleList) {
			if(rule.evaluateRequest(request)) {
				return rule;
			}
		}
		
		return null;
	}

	/**
	 * Runs CriteriaXmlParser's parse step with a fresh parser.
	 */
	public static void  loadFileRequestMatcherRules(){

		CriteriaXmlParser criteriaXmlParser = new CriteriaXmlParser();
		criteriaXmlParser.parse();
	}
	
	/**
	 * Returns "" when the chosen body key or header is absent.
	 */
	public String getFileName(MetadataHolder metadetails, FullProxyRequest clientRequest) {
		String fileName = "";
		if( metadetails.filenameFromPayload() ){
			// Payload is form encoded: key=value pairs separated by '&'
			String[] payloadRequest = clientRequest.content().split("&");
			JSONObject payload = new JSONObject();
			for(String data : payloadRequest) {
				// The limit of 2 keeps later '=' in the value: "name=a=b" gives "a=b". A pair
				// without '=' maps to "". Values stay as sent, with no URL decoding, and a
				// repeated key keeps its last value.
				String[] key_val = data.split("=", 2);
				payload.put(key_val[0], key_val.length > 1 ? key_val[1] : "");
			}
			if( payload.has(metadetails.filenameHolder()) ){
				fileName = payload.get( metadetails.filenameHolder() ).toString();
			} 
		}
		else{
			HttpHeaders headers = clientRequest.request().headers();
			if( headers.contains(metadetails.filenameHolder()) ){
				fileName = headers.get( metadetails.filenameHolder() );
			}
		}
		return fileName;
	}
	
	/**
	 * Unlike getFileName, the body is read as a JSON object here, so body content that is not JSON
	 * makes the JSONObject constructor throw. Returns "" when the key or header is absent.
	 */
	public String getFileSize( MetadataHolder metadetails , FullProxyRequest clientRequest) {
		String fileSize = "";
		if( metadetails.filesizeFromPayload() ){
			JSONObject payload = new JSONObject( clientRequest.content() );
			if( payload.has(metadetails.filesizeHolder()) ){
				fileSize = payload.get( metadetails.filesizeHolder() ).toString();
			}
		}
		else{
			HttpHeaders headers = clientRequest.request().headers();
			if( headers.contains(metadetails.filesizeHolder()) ){
				// Netty returns the first value of a repeated header.
				fileSize = headers.get( metadetails.filesizeHolder() );
			}
		}
		return fileSize;
	}
}
