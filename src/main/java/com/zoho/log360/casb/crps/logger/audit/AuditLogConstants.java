/*
 * Maps a cloud application name to its file-upload report tag by finding a known key inside that
 * name, and holds the filter tags and labels used for login, upload and download activity.
 */
package com.zoho.log360.casb.crps.logger.audit;

import java.util.Map;

public class AuditLogConstants {
    public static final String LOGIN = "casb_login";
    public static final String FILE_UPLOAD_FILTER="casb_fileupload";
    public static final String FILE_UPLOAD="File Upload";
    public static final String FILE_DOWNLOAD_FILTER ="casb_filedownload";
    public static final String FILE_DOWNLOAD="File Download";
    public static final Map<String, String> FILE_UPLOAD_REPORT_CONSTANTS = Map.of(
        "dropbox", "dropbox",
        "sharepoint", "o365_sharepoint",
        "onedrive", "o365_sharepoint",
        "office",  "o365_"
    );

    /**
     * The app name must be non-null, since contains() is called on it. Map.of has no fixed
     * iteration order, so a name containing two keys (for example both "office" and "sharepoint")
     * may get either value. A name with no key returns "".
     */
    public static String getFileUploadTag(String app){
        return FILE_UPLOAD_REPORT_CONSTANTS.entrySet().stream()
                .filter(entry -> app.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse("");
    }
}
