/*
 * Lists each audit log field together with the JSON key it is written under and whether its value
 * is lower-cased as text. Callers build a log record by calling putInToJson on the wanted
 * constants, one at a time, against a shared JSONObject.
 */
package com.zoho.log360.casb.crps.logger.audit;

import java.util.Objects;

import org.json.JSONObject;

/**
 * The constant's name and its JSON key can differ: for example, ZL_ORGID writes "_zl_orgid",
 * FILESIZE writes "FILESIZE_I" and CLIENT_FAILURE_REASON writes "FAILUREREASON". Change the
 * string, not the constant, when the stored key must change.
 */
public enum AuditLogFields {
    RESPONSE_HEADERS_CONTENT_TYPE("RESPONSE_HEADERS_CONTENT_TYPE", true),
    RESPONSE_HEADERS_CON_DIS("RESPONSE_HEADERS_CON_DIS",true),
    CLIENT_HOST_IP("CLIENT_HOST_IP",true),
    RESPONSE_STATUS_CODE("RESPONSE_STATUS_CODE",true),
    RESPONSE_STATUS_CODE_AS_TEXT("RESPONSE_STATUS_CODE_AS_TEXT",true),
    REQUEST_HEADERS_USER_AGENT_PARSED("REQUEST_HEADERS_USER_AGENT_PARSED",true),

    /**
     * Constants built without the flag keep their value's own type in the JSON, so numbers and
     * booleans stay unquoted.
     */
    LOG_UUID("LOG_UUID"),
    REQUEST_URI("REQUEST_URI",true),
    TAGGEDFILTER("TAGGEDFILTER",true),
    MESSAGE("MESSAGE",true),
    ZL_ORGID("_zl_orgid"),
    TIME_RESPONSE_OUT("TIME_RESPONSE_OUT"),
    TIME_GENERATED("TIME_GENERATED"),
    CONTENT_TYPE("CONTENT_TYPE", true),
    WS_HOST("WS_HOST",true),
    IS_AUTHORIZED("IS_AUTHORIZED"),
    CONNECT_TIME_REQUEST_IN("CONNECT_TIME_REQUEST_IN"),
    FILENAME("FILENAME",true),
    FILESIZE("FILESIZE_I"),
    TOTAL_SIZE("TOTAL_SIZE"),
    BLOCKED("BLOCKED",true),
    IS_BANNED("IS_BANNED"),
    HOSTID("HOSTID", true),
    REQUEST_PROTOCOL_VERSION("REQUEST_PROTOCOL_VERSION",true),
    TIME_REQUEST_IN("TIME_REQUEST_IN"),
    HTTPMETHOD("HTTPMETHOD",true),
    CHANNEL_ID("CHANNEL_ID",true),
    USER_AGENT("USER_AGENT",true),
    ZL_TIMESTAMP("_zl_timestamp"),
    TIME_RESPONSE_IN("TIME_RESPONSE_IN"),
    PROTOCOL("PROTOCOL",true),


    HOST_TYPE("HOSTTYPE"),
    TIME_LOGGED("TIME_LOGGED"),
    TIME("TIME"),
    CLIENT_HOST_NAME("CLIENT_HOST_NAME",true),
    UPLOAD_SIZE("UPLOAD_SIZE"),
    REQUEST_HEADERS_CONTENT_RANGE("REQUEST_HEADERS_CONTENT_RANGE",true),
    HOSTNAME("HOSTNAME",true),
    L3C_ZAAID("_l3c_zaaid"),
    INSTANCE_ID("INSTANCE_ID"),
    TIME_REQUEST_OUT("TIME_REQUEST_OUT"),
    SOURCE("SOURCE",true),
    REQUEST_HEADERS_HOST("REQUEST_HEADERS_HOST",true),
    DOWNLOAD_SIZE("DOWNLOAD_SIZE"),
    CONNECT_URI("CONNECT_URI",true),
    POLICY("POLICY",true),
    LOCATION("LOCATION",true),

    DEVICETYPE("DEVICETYPE",true),
    ACTIVITY_TYPE("ACTIVITY_TYPE",true),
    FILETYPE("FILETYPE",true),
    APPLICATIONNAME("APPLICATIONNAME",true),
    VENDOR("VENDOR",true),
    CLOUD_APP("CLOUD_APP",true),
    LOG_SIZE("LOG_SIZE"),
    THREAT("THREAT",true),
    DOMAIN_REPUTATION("DOMAIN_REPUTATION"),
    DOMAIN_CATEGORIES("DOMAIN_CATEGORIES",true),
    DOMAIN_PRIMARY_CATEGORIES("DOMAIN_PRIMARY_CATEGORIES",true),
    URL_CATEGORY("URL_CATEGORY",true),
    IP_REPUTATION("IP_REPUTATION"),
    IP_CATEGORIES("IP_CATEGORIES",true),
    FILE_HASH_REPUTATION("FILE_HASH_REPUTATION"),
    CLIENT_FAILURE_REASON("FAILUREREASON",true),
    SERVER_FAILURE_REASON("SERVER_FAILURE_REASON",true),
    SEVERITY("SEVERITY",true);

    /**
     * The JSON key this constant writes under.
     */
    String fieldName;
    /**
     * When true, any value is turned into its lower-cased toString() before storing, so a Boolean
     * TRUE becomes the string "true" and "PDF" becomes "pdf".
     */
    boolean strField;

    AuditLogFields(String fieldName) {
        this(fieldName, false);
    }
    AuditLogFields(String fieldName, boolean strField) {
        this.fieldName = fieldName;
        this.strField = strField;
    }

    /**
     * Returns the same JSONObject it was given, so calls can be chained. An existing entry with
     * the same key is replaced. toLowerCase() without a locale uses the JVM default locale.
     */
    public JSONObject putInToJson(JSONObject json, Object fieldValue) {
        // string-typed fields are stored lower-cased; null values are skipped
        if(Objects.nonNull(fieldValue)){
            if(strField)
                fieldValue = fieldValue.toString().toLowerCase();
            json.put(this.fieldName, fieldValue);
        }
        return json;
    }

    AuditLogFields() {}
}
