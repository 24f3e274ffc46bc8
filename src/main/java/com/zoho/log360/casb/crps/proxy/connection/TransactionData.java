/*
 * Holds the state gathered for one proxied transaction (session, client, request, response, file
 * and reputation details) and turns it into a single audit JSON record. An instance is built
 * through the Lombok builder and its mutable fields are filled through the fluent setters. toLog
 * then either throws SkipAuditException when skipAudit is set, or writes each field under its
 * AuditLogFields key. Failure causes are folded into text by the static helpers, and
 * getShallowClone derives a per-file copy that shares every other field with the source.
 */
package com.zoho.log360.casb.crps.proxy.connection;

import com.zoho.log360.casb.crps.entities.AccessMedium;
import com.zoho.log360.casb.crps.entities.GlobalCookie;
import com.zoho.log360.casb.crps.entities.RequestOccurrence;
import com.zoho.log360.casb.crps.entities.SessionIdentity;
import com.zoho.log360.casb.crps.logger.audit.AuditLogFields;
import com.zoho.log360.casb.crps.logger.audit.SkipAuditException;
import com.zoho.log360.casb.crps.policy.PolicyResult;

import io.netty.handler.codec.http.cookie.Cookie;

import java.io.File;
import java.util.List;
import java.util.Objects;

import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;

import org.json.JSONObject;

/**
 * With fluent accessors each getter and setter takes the field's own name, for example
 * statusCode() and statusCode(int). The three final fields get no setter, so they can only be
 * supplied through the builder.
 */
@Builder
@Data
@Accessors (fluent = true)
public class TransactionData implements Cloneable {
	private  SessionIdentity sessionIdentity;
	private final String sessionId;
    private final AccessMedium accessMedium;
    private final RequestOccurrence requestOccurrence;
    private boolean isCookieModified;
    private long activityId;

    // toLog reads upload and download byte counts from this record, so it must be non-null before
    // toLog runs.
    private Traffic traffic;

    private GlobalCookie globalCookie;
    private Cookie orgCookie;
	private String setCookie;

	private String responseContentType;
	private String responseContentDisp;

	private String clientIP;
	private int statusCode;
	private String statusCodeAsText;

	private String reqUserAgent;
	private String logUUID;

	private String requestUri;
	private String taggedFilter;

	private String zlOrgId;
	private long responseTimeOut;
	private long generatedTime;
	private String contentType;
	private String wsHost;
	private int isAuthorised;
	private long connectRequestTime;
	private String fileName;
	private long fileSize;
	private long totalSize;
	private String blocked;
	private long isBanned;
	// When true, toLog throws instead of producing a record.
	private boolean skipAudit;
	private String hostId;
	private String requestProtocolVersion;
	private long requestTime;
	private String httpMethod;
	private String channelTimeId;
	private String channelId;
	private String userAgent;
	private long zlTimeStamp;
	// Boxed, unlike most other time fields, so it can stay null when never set; requestTimeOut
	// below is the same.
	private Long responseTimeIn;
	private String protocol;
	private String hostType;
	private long logTime;
	private long time;
	private String clientHostName;
	private long uploadSize;
	private String requestContentRange;
	private String hostname;
	private String l3cZaaid;
	private String instanceId;
	private Long requestTimeOut;
	private String source;
	private String requestHost;
	private long downloadSize;
	private String connectUri;
	private String location;
	private String deviceType;
	private String fileActivity;
	private String fileType;
	private String policy;
	private String applicationName;
	private String vendor;
	private String cloud_app;
	// Only decides the threat text: toLog replaces threat with an enabled or disabled message,
	// discarding any value set earlier.
	private boolean isATAEnabled;
	private String threat;
	private int appReputation;
	private String appCategories;
	private String appPrimaryCategory;
	private String urlCategory;
	private int ipReputation;
	private String ipCategories;
	// Combined with clientFailureCause by clientFailureReason; either part may be null.
	private String clientFailureMsg;
	private Throwable clientFailureCause;
	private Throwable serverFailureCause;
	private List<PolicyResult> fileUploadPolicyResults;
	private List<String> fileUploadFilenames;
	private List<String> fileUploadFileExtensions;
	private List<Long> fileUploadFileSize;
	private List<String> fileHashes;
	private int fileHashReputation;
	private File responseTempFileName;

	private String severity;


	// Builds a fresh JSONObject on each call and reassigns it from every putInToJson call, so the
	// object returned by the last call is the one handed back. It also mutates this instance by
	// rewriting threat.
	public JSONObject toLog() {
		
		if(skipAudit()) {
			throw new SkipAuditException("Either Instance deleted or Quota exceeded.");
		}
		
		JSONObject log = new JSONObject();

		// Must run before THREAT is written further down, so the log carries the rewritten value.
		constructATALogs();

		log = AuditLogFields.RESPONSE_HEADERS_CONTENT_TYPE.putInToJson(log, responseContentType());
		log = AuditLogFields.RESPONSE_HEADERS_CON_DIS.putInToJson(log, responseContentDisp());
		log = AuditLogFields.CLIENT_HOST_IP.putInToJson(log, clientIP());
		log = AuditLogFields.RESPONSE_STATUS_CODE.putInToJson(log, statusCode());
		log = AuditLogFields.RESPONSE_STATUS_CODE_AS_TEXT.putInToJson(log, statusCodeAsText());

		log = AuditLogFields.REQUEST_HEADERS_USER_AGENT_PARSED.putInToJson(log, reqUserAgent());
		log = AuditLogFields.LOG_UUID.putInToJson(log, logUUID());

		log = AuditLogFields.REQUEST_URI.putInToJson(log, requestUri());
		log = AuditLogFields.TAGGEDFILTER.putInToJson(log, taggedFilter());

		log = AuditLogFields.ZL_ORGID.putInToJson(log, zlOrgId());
		log = AuditLogFields.TIME_RESPONSE_OUT.putInToJson(log, responseTimeOut());
		log = AuditLogFields.TIME_GENERATED.putInToJson(log, generatedTime());
		log = AuditLogFields.CONTENT_TYPE.putInToJson(log, contentType());
		log = AuditLogFields.WS_HOST.putInToJson(log, wsHost());
		log = AuditLogFields.IS_AUTHORIZED.putInToJson(log, isAuthorised());
		// A zero connect time is treated as not set, and the key is left out.
		if(connectRequestTime() != 0) {
			log =AuditLogFields.CONNECT_TIME_REQUEST_IN.putInToJson(log, connectRequestTime());
		}
		log = AuditLogFields.FILENAME.putInToJson(log, fileName());
		log = AuditLogFields.TOTAL_SIZE.putInToJson(log, totalSize());
		log = AuditLogFields.FILESIZE.putInToJson(log, fileSize());
		log = AuditLogFields.BLOCKED.putInToJson(log, blocked());
		log = AuditLogFields.IS_BANNED.putInToJson(log, isBanned());
		log = AuditLogFields.HOSTID.putInToJson(log, hostId());
		log = AuditLogFields.REQUEST_PROTOCOL_VERSION.putInToJson(log, requestProtocolVersion());
		log = AuditLogFields.TIME_REQUEST_IN.putInToJson(log, requestTime());
		log = AuditLogFields.HTTPMETHOD.putInToJson(log, httpMethod());
		log = AuditLogFields.CHANNEL_ID.putInToJson(log, channelId());
		log = AuditLogFields.USER_AGENT.putInToJson(log, userAgent());
		log = AuditLogFields.ZL_TIMESTAMP.putInToJson(log, zlTimeStamp());
		log = AuditLogFields.TIME_RESPONSE_IN.putInToJson(log, responseTimeIn());
		log = AuditLogFields.HOST_TYPE.putInToJson(log, hostType());
		log = AuditLogFields.TIME_LOGGED.putInToJson(log, logTime());
		log = AuditLogFields.TIME.putInToJson(log, time());
		log = AuditLogFields.CLIENT_HOST_NAME.putInToJson(log, clientHostName());
		// Byte counts come from traffic, not from the uploadSize and downloadSize fields.
		log = AuditLogFields.UPLOAD_SIZE.putInToJson(log, traffic.uploadBytes());
		log = AuditLogFields.REQUEST_HEADERS_CONTENT_RANGE.putInToJson(log, requestContentRange());
		log = AuditLogFields.HOSTNAME.putInToJson(log, hostname());
    	log = AuditLogFields.L3C_ZAAID.putInToJson(log, l3cZaaid());
		log = AuditLogFields.INSTANCE_ID.putInToJson(log, instanceId());
		log = AuditLogFields.TIME_REQUEST_OUT.putInToJson(log, requestTimeOut());
		log = AuditLogFields.SOURCE.putInToJson(log, source());
		log = AuditLogFields.REQUEST_HEADERS_HOST.putInToJson(log, requestHost());
		log = AuditLogFields.DOWNLOAD_SIZE.putInToJson(log, traffic.downloadBytes());
		log = AuditLogFields.CONNECT_URI.putInToJson(log, connectUri());
		log = AuditLogFields.POLICY.putInToJson(log, policy());
		log = AuditLogFields.LOCATION.putInToJson(log, location());
		log = AuditLogFields.DEVICETYPE.putInToJson(log, deviceType());
		log = AuditLogFields.ACTIVITY_TYPE.putInToJson(log, fileActivity());
		log = AuditLogFields.FILETYPE.putInToJson(log, fileType());
		log = AuditLogFields.APPLICATIONNAME.putInToJson(log, applicationName());
		log = AuditLogFields.VENDOR.putInToJson(log, vendor());
		log = AuditLogFields.CLOUD_APP.putInToJson(log, cloud_app());
		log = AuditLogFields.THREAT.putInToJson(log, threat());
		log = AuditLogFields.DOMAIN_REPUTATION.putInToJson(log, appReputation());
		log = AuditLogFields.DOMAIN_CATEGORIES.putInToJson(log, appCategories());
		log = AuditLogFields.DOMAIN_PRIMARY_CATEGORIES.putInToJson(log, appPrimaryCategory());
		log = AuditLogFields.URL_CATEGORY.putInToJson(log, urlCategory());
		log = AuditLogFields.IP_REPUTATION.putInToJson(log, ipReputation());
		log = AuditLogFields.IP_CATEGORIES.putInToJson(log, ipCategories());
		log = AuditLogFields.FILE_HASH_REPUTATION.putInToJson(log, fileHashReputation());
		// Derived summary line; see logMessage for its layout.
		log = AuditLogFields.MESSAGE.putInToJson(log, logMessage());
		log = AuditLogFields.CLIENT_FAILURE_REASON.putInToJson(log, clientFailureReason());
		log = AuditLogFields.SERVER_FAILURE_REASON.putInToJson(log, serverFailureReason());
		log = AuditLogFields.SEVERITY.putInToJson(log, severity());


		return log;
	}

	// Maps the flag to one of two fixed threat strings.
	private void constructATALogs() {
		if(!isATAEnabled){
			threat("Advanced Threat Analytics Disabled");
		} else{
			threat("Advanced Threat Analytics Enabled");
		}
	}

	// Joins five fields with single spaces; a null field prints as "null". Example: host "pc1",
	// GET, "app.example", "/files", 200 gives "pc1 GET app.example /files 200".
	private String logMessage() {
		return clientHostName() + ' ' + httpMethod() + ' ' + wsHost() + ' '
				+ requestUri() + ' ' + statusCode();
	}


	private String clientFailureReason() {
		return getExceptionLogMessage(clientFailureMsg, clientFailureCause);
	}

	// Server failures carry only the exception, so the message part is always null here.
	private String serverFailureReason() {
		return getExceptionLogMessage(null, serverFailureCause);
	}

	// Returns null when neither a message nor an exception is present. Otherwise it returns the
	// parts that exist, message first, with no separator between them. Example: msg "Handshake
	// failed" with an IOException whose message is "reset" gives "Handshake failedIOException -
	// reset".
	private static String getExceptionLogMessage(String msg, Throwable e) {
		String exMessage = getExClassName(e) + getExMessage(e);
		if (exMessage.isEmpty() && Objects.isNull(msg)) {
			return null;
		} else if(exMessage.isEmpty() && Objects.nonNull(msg)) {
			return msg;
		} else if(!exMessage.isEmpty() && Objects.isNull(msg)) {
			return exMessage;
		} else {
			return msg + exMessage;
		}
	}

	// Gives an empty string for a null throwable, so the caller can test the combined text with
	// isEmpty.
	private static String getExClassName(Throwable e){
		if (Objects.nonNull(e)){
			return  e.getClass().getSimpleName();
		}
		return "";
	}
	// An exception with a null message adds nothing, so only its class name appears.
	private static String getExMessage(Throwable e){
		if (Objects.nonNull(e) && Objects.nonNull(e.getMessage())){
			return " - " + e.getMessage();
		}
		return "";
	}

	// Copies this transaction for one uploaded file and overrides only the file fields. Lists,
	// traffic and the other references stay shared with the original. The Long fileSize is unboxed
	// and toString is called on the policy result, so a null for either throws
	// NullPointerException.
	public TransactionData getShallowClone(String fileName, String fileExtension, Long fileSize, PolicyResult filePolicyResult){
		TransactionData clone = clone();
		// Example: "report" and "pdf" give fileName "report.pdf" and fileType "pdf".
		clone.fileName = fileName + "." + fileExtension;
		clone.fileType = fileExtension;
		clone.fileSize = fileSize;
		clone.policy = filePolicyResult.toString();
		// The total size is set to this single file's size, so it matches fileSize.
		clone.totalSize = fileSize;
		return clone;
	}

	// Object.clone copies field values as they are, giving a shallow copy of this instance.
	@Override
	public TransactionData clone(){
		try {
			return (TransactionData) super.clone();
		}catch(CloneNotSupportedException e){
			// Not reachable in practice, because the class implements Cloneable.
			throw new AssertionError("Clone not Supported");
		}
	}

    // Immutable pair of byte counts for the upload and download directions.
    public record Traffic(long uploadBytes, long downloadBytes) {
    }
}
