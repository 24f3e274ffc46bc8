/*
 * Holds string constants used as keys for session payload entries: file metadata fields,
 * application and identity names, and session and activity IDs.
 */
package com.zoho.log360.casb.crps.entities;

public class SessionPayloadKeys {
    public static final String FILES_META = "files_metadata";
    public static final String META_FILENAME = "session_metadata_fileName";
    public static final String META_FILESIZE = "session_metadata_fileSize";
    public static final String META_FILEEXTN = "session_metadata_fileExtension";
    public static final String META_FILEHASHREP = "session_metadata_fileHashRep";
    public static final String META_FILEHASHES = "session_metadata_fileHashes";

    public static final String APP_NAME = "application_name";
    public static final String IDENTITY_APPNAME = "identity_appName";
    public static final String IDENTITY_DISPLAYNAME = "identity_displayName";

    /**
     * The session ID key is camel case and lacks the session_ prefix that the activity ID key
     * carries.
     */
    public static final String SESSION_ID = "sessionId";
    public static final String ACTIVITY_ID = "session_activityId";
}
