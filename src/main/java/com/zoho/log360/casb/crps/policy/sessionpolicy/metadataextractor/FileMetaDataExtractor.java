/*
 * Entry point for filling file metadata. It picks an extractor from the request host, asks it for
 * the first rule that matches the request, and lets that extractor write the file name, size and
 * extension into the given JSON object. Unknown hosts and unmatched requests leave the object
 * unchanged.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy.metadataextractor;

import com.zoho.log360.casb.crps.policy.sessionpolicy.SessionPolicyConstants;
import com.zoho.log360.casb.crps.policy.sessionpolicy.rulematcher.Rule;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;

import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileMetaDataExtractor {

	private static final Logger log = LoggerFactory.getLogger(FileMetaDataExtractor.class);

	public static Set<String> gSuiteUrlKeywords;
	public static Set<String> officeUrlKeywords;

	public static void getFileMetadata(JSONObject filemetadata, FullProxyRequest reqObject, String hostName) {
		
		// No extractor for this host, so the metadata object is left as it was.
		MetaDataExtractor extractor = getMetadataExtractor(hostName);
		if(extractor == null) {
			return;
		}
		Rule matchedRule = null;
		// The first rule in list order that accepts the request wins; with no match, nothing is
		// extracted.
		matchedRule = extractor.getFilterdRule(reqObject);
		if(matchedRule != null) {
			extractor.extract(reqObject , matchedRule, filemetadata);
		}
		
	}

	/**
	 * Builds a new extractor on each call. The rules sit in static fields, so all instances share
	 * them.
	 */
	public static MetaDataExtractor getMetadataExtractor(String hostName) {
		
		MetaDataExtractor extractor = null;
		
		// The application name is the second label of the host name, if there is one
		String appName = hostName;
		try {
			// "drive.google.com" gives "google". "localhost" has no second label, so the caught
			// exception leaves appName as the whole host, which matches no case and yields null.
			appName = hostName.split("\\.")[1];
		}catch (ArrayIndexOutOfBoundsException ignore) {
		}
		
		switch (appName) {
		case SessionPolicyConstants.APPLICATION_GOOGLE:
			extractor =  new GsuiteMetaDataExtractor();
			break;
		case SessionPolicyConstants.APPLICATION_MICROSOFT:
		case SessionPolicyConstants.APPLICATION_OFFICE:	
		case SessionPolicyConstants.APPLICATION_SHAREPOINT:
		case SessionPolicyConstants.APPLICATION_OFFICE_APPS:
			extractor = new OfficeMetaDataExtractor();
			break;
		case SessionPolicyConstants.APPLICATION_DROPBOX:
			extractor = new DropBoxMetaDataExtractor();
			break;
		}
		return extractor;
	}
}
