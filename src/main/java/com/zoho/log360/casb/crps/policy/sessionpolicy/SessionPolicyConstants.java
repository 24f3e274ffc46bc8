/*
 * String constants for the session policy: policy file names, the JSON keys that extractors fill
 * with file metadata, and application names.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy;

public class SessionPolicyConstants {

	public static final String POICY_FILE_PREFIX = "policy-";
	
	public static final String GSUITE_POLICY_FILENAME = "policy-gsuite.xml";
	
	public static final String MICROSOFT_POLICY_FILENAME = "policy-O365.xml";
	
	public static final String DROPBOX_POLICY_FILENAME = "policy-dropbox.xml";

    /**
     * FILE_NAME, FILE_SIZE and FILE_EXTENSION are the keys that extractors put into the metadata
     * JSON object.
     */
    public static final String FILE_NAME = "FileName";
    
    public static final String FILE_SIZE = "FileSize";

    public static final String FILE_EXTENSION = "FileExtension";
    
    /**
     * The application names are compared with the second label of a host name to choose a metadata
     * extractor.
     */
    public static final String APPLICATION_GOOGLE = "google";
    
    public static final String APPLICATION_MICROSOFT = "microsoft";
    
    public static final String APPLICATION_OFFICE = "office";
    
    public static final String APPLICATION_OFFICE_APPS = "officeapps";
    
    public static final String APPLICATION_SHAREPOINT = "sharepoint";
    
	public static final String APPLICATION_DROPBOX = "dropbox";
	
	public static final String IDENTITY_ORG_ID = "identity_orgId";
	
}
