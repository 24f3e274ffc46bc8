package com.zoho.log360.casb.crps.policy.sessionpolicy.metadataextractor;

import static com.zoho.log360.casb.crps.policy.sessionpolicy.SessionPolicyConstants.FILE_EXTENSION;
import static com.zoho.log360.casb.crps.policy.sessionpolicy.SessionPolicyConstants.FILE_NAME;
import static com.zoho.log360.casb.crps.policy.sessionpolicy.SessionPolicyConstants.FILE_SIZE;

import com.zoho.log360.casb.crps.policy.sessionpolicy.rulematcher.MetadataHolder;
import com.zoho.log360.casb.crps.policy.sessionpolicy.rulematcher.Rule;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;

import java.util.List;

import org.json.JSONObject;

/**
 * Extracts file name, size and extension for G Suite requests, using the matched rule's metadata
 * holder.
 */
public class GsuiteMetaDataExtractor extends MetaDataExtractor {

	/**
	 * Shared by all instances. It must be set before getFilterdRule iterates it.
	 */
	private static List<Rule> gsuiteFileRequestMatchingRules = null;	
	
	/**
	 * Sets the gsuite requests to be matched
	 * @param rules List of gsuite requests to be matched
	 */
	public static void  setGsuiteRequestMatcherRules(List<Rule> rules){
		gsuiteFileRequestMatchingRules = rules;
	}

	/**
	 * Method to get the Rules
	 * @return list of rules
	 */
	@Override
	public List<Rule> getRules() {
		return gsuiteFileRequestMatchingRules;
	}

	/**
	 * Method to extract the request data from request
	 */
	@Override
	public JSONObject extract(FullProxyRequest clientRequest, Rule matchedRule,JSONObject matchingRequest) {
		
		MetadataHolder metadetails = matchedRule.getMetadataHolder();

		String fileName = getFileName(metadetails, clientRequest);
		String fileSize = getFileSize(metadetails, clientRequest);
		// The extension is the text after the last dot, so "a.tar.gz" gives "gz". A name without a
		// dot yields the whole name.
		String fileExtension = fileName.split("\\.")[fileName.split("\\.").length- 1];
		
		// Writes into and returns the caller's object, replacing any existing values for these
		// keys.
		matchingRequest.put(FILE_NAME, fileName);
		matchingRequest.put(FILE_SIZE, fileSize);
		matchingRequest.put(FILE_EXTENSION, fileExtension);
		
		return matchingRequest;
	}

}
