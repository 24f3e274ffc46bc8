/*
 * Handles a posted JSON report of file activity for a proxied session. An OPTIONS request only
 * gets CORS headers. Otherwise the session is looked up in the cookies, the access-policy context
 * is merged into the payload, and session policies run once per entry in files_metadata. The
 * per-file results feed two things: the shared TransactionData of the response context, filled by
 * buildTransactionData and then buildTransactionSession, and the JSON answer listing blocked
 * files. buildTransactionSession reads the wsHost that buildTransactionData stored, and
 * buildResponse reads the fileActivity stored before it, so these calls must stay in this order.
 */
package com.zoho.log360.casb.crps.routes.handlers.session;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.log360.casb.crps.ata.TAUtil;
import com.zoho.log360.casb.crps.ata.webroot.domain.DomainAppMapper;
import com.zoho.log360.casb.crps.ata.webroot.domain.DomainInfo;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemClient;
import com.zoho.log360.casb.crps.entities.AccessMedium;
import com.zoho.log360.casb.crps.entities.GlobalCookie;
import com.zoho.log360.casb.crps.entities.OrgCookie;
import com.zoho.log360.casb.crps.entities.OrgSession;
import com.zoho.log360.casb.crps.entities.PolicyInput;
import com.zoho.log360.casb.crps.entities.RequestOccurrence;
import com.zoho.log360.casb.crps.entities.SessionId;
import com.zoho.log360.casb.crps.entities.SessionIdentity;
import com.zoho.log360.casb.crps.entities.ThreatSourceData;
import com.zoho.log360.casb.crps.entities.UserSession;
import com.zoho.log360.casb.crps.entities.serializers.GlobalCookieSerializer;
import com.zoho.log360.casb.crps.entities.serializers.OrgCookieSerializer;
import com.zoho.log360.casb.crps.logger.audit.AuditLogConstants;
import com.zoho.log360.casb.crps.policy.PolicyResult;
import com.zoho.log360.casb.crps.policy.sessionpolicy.rulefilter.SessionPolicyEnforcer;
import com.zoho.log360.casb.crps.proxy.connection.TransactionContext;
import com.zoho.log360.casb.crps.proxy.connection.TransactionData;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.routes.RouteHandler;
import com.zoho.log360.casb.crps.routes.handlers.access.AccessRHandler;
import com.zoho.log360.casb.crps.routes.handlers.parser.UserAgentParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.zoho.log360.casb.crps.proxy.ProxyException.ErrorCode.VALIDATION_ERROR;
import static io.netty.handler.codec.http.HttpHeaderNames.ACCESS_CONTROL_ALLOW_CREDENTIALS;
import static io.netty.handler.codec.http.HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS;
import static io.netty.handler.codec.http.HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS;
import static io.netty.handler.codec.http.HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN;
import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpHeaderNames.COOKIE;
import static io.netty.handler.codec.http.HttpHeaderNames.ORIGIN;
import static io.netty.handler.codec.http.HttpMethod.OPTIONS;
import static io.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;
import static io.netty.handler.codec.http.HttpResponseStatus.OK;
import static java.lang.Boolean.FALSE;

public class FileRHandler implements RouteHandler {
    private static final Logger log = LoggerFactory.getLogger(FileRHandler.class);
    /**
     * The two serializers read the same Cookie header into two cookie views: a global cookie with
     * user sessions and geolocation, and an org cookie with org sessions.
     */
    private final GlobalCookieSerializer globalCookieSerializer;
    private final OrgCookieSerializer orgCookieSerializer;

    @Override
    public void handleRoute(FullProxyRequest proxyRequest, FullProxyResponse proxyResponse, Map<String, String> pathParams) {
        // Computed before the preflight check so that the preflight and the final answer carry the
        // same Access-Control-Allow-Origin value.
        String originHeader = allowedOrigin(proxyRequest);
        if(isPreFlightRequest(proxyRequest)) {
            handlePreflightRequest(proxyResponse, originHeader);
            return;
        }

        // Null here means only a blank body. A non-blank body that is not a JSON object makes the
        // JSONObject constructor throw.
        JSONObject payloadData = getPayloadData(proxyRequest);

        if(payloadData == null) {
            handleEmptyRequestBody(proxyResponse);
            return;
        }

        // optString gives "" when the key is absent. Then neither activity branch below matches,
        // and only the session fields and the response are built.
        String sessionActivityId = payloadData.optString("session_activityId");
        //Get session id
        String sessionId = payloadData.optString("sessionId");

        JSONArray filesMetadata = payloadData.optJSONArray("files_metadata");

        //Get global cookie details
        GlobalCookie globalCookie = globalCookieSerializer.deserialize(proxyRequest.header(COOKIE)).orElseThrow();

        // Get the current session data from user session list view.
        Optional<UserSession> session = globalCookie.sessions().stream()
                .filter(userSession -> userSession.sessionId().equals(SessionId.of(String.valueOf(sessionId))))
                .findFirst(); //Single user session data
        
        //Get session identity data from user session list view.
        SessionIdentity identity = session.map(UserSession::sessionIdentity).orElseThrow();


        //Get org cookie details
        OrgCookie orgCookie = orgCookieSerializer.deserialize(proxyRequest.header(COOKIE)).orElseThrow();
        Optional<OrgSession> orgSelectedSession = orgCookie.sessions().stream().filter(orgSession -> orgSession.sessionId().equals(SessionId.of(String.valueOf(sessionId))))
                .findFirst();

        AccessMedium accessMedium = UserAgentParser.getUserAgentData(proxyRequest);

        //Generate request occurrence
        RequestOccurrence requestOccurrence = RequestOccurrence.getRequestOccurrence(globalCookie.geoLocation().timezone());

        //Get access policy    

        PolicyInput accessPolicyInput = AccessRHandler.accessPolicyInput(identity, accessMedium, requestOccurrence, globalCookie.geoLocation());

        // A serialization failure of the policy input is rethrown unchecked, so the request fails
        // instead of being evaluated without the access context.
        JSONObject accessPolicyObject = null;
        try {
            accessPolicyObject = accessPolicyInput.toJson();
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        // Copies every top-level key of the access-policy input into the payload, overwriting keys
        // of the same name. Policy evaluation then sees the request fields and the access context
        // in one object.
        for(String name: JSONObject.getNames(accessPolicyObject)) {
            payloadData.put(name, accessPolicyObject.get(name));
        }
        // Stays null if files_metadata is empty. Otherwise it ends up holding the first blocking
        // result, or the last result if none blocks.
        PolicyResult policyResult = null;
        ArrayList<String> filenamesList = new ArrayList<>();
        ArrayList<String> fileExtensionList = new ArrayList<>();
        ArrayList<Long> fileSizeList = new ArrayList<>();
        ArrayList<PolicyResult> policyResultList = new ArrayList<>();
        ArrayList<String> fileBlockList = new ArrayList<>();

        // The org id is the cache key for the instance token that policy evaluation needs. A
        // missing entry aborts the request with a RuntimeException.
        String uuid = identity.orgId();

        //fetching the token from hypermem cache
        String instanceToken = HypermemClient.getInstance()
                .get(uuid, String.class)
                .orElseThrow(() -> new RuntimeException("Instance token not found for uuid: " + uuid));

        for(Object fileMeta : filesMetadata) {
            // Each entry must be a JSONObject carrying a file name, size and hashes. getString,
            // getLong and getJSONArray throw JSONException when a key is missing.
            JSONObject fileMetaJson = (JSONObject) fileMeta;

            String fileName = fileMetaJson.getString("session_metadata_fileName");
            long filesize = fileMetaJson.getLong("session_metadata_fileSize");
            JSONArray fileHashes = fileMetaJson.getJSONArray("session_metadata_fileHashes");

            ThreatSourceData threatSourceData = TAUtil.searchFileHash(fileHashes);
            String extension = null;
            if(fileName != null) {
                // Splits at the last dot. For example, "report.final.pdf" gives name
                // "report.final" and extension "pdf", while "README" gives name "README" and
                // extension "".
                int dotIdx = fileName.lastIndexOf(".");
                if(dotIdx >= 0) {
                    extension = fileName.substring(dotIdx + 1);
                    fileName = fileName.substring(0, dotIdx);
                }
                else {
                    extension = "";
                }

                // These keys are overwritten on each pass, so each evaluation sees only the
                // current file's metadata. After the loop the payload holds the last file's
                // values, and the download branch records those.
                payloadData.put("session_metadata_fileName", fileName);
                payloadData.put("session_metadata_fileExtension", extension);
                payloadData.put("session_metadata_fileSize", filesize);
                payloadData.put("session_metadata_fileHashRep", threatSourceData.reputation());
                payloadData.put("session_metadata_fileHashes", fileHashes);

                filenamesList.add(fileName);
                fileExtensionList.add(extension);
                fileSizeList.add(filesize);
            }

            PolicyResult filePolicyResult = SessionPolicyEnforcer.evaluateSessionPolicies(payloadData, instanceToken,proxyRequest,
                    payloadData.optString("application_name"));

            policyResultList.add(filePolicyResult);
            if(filePolicyResult.shouldBlock()) {
                // Blocked files are recorded as name.extension. A file without a dot becomes
                // "README." with a trailing dot, and updateUploadedFilesMeta matches entries
                // against this same form.
                fileBlockList.add(fileName+"."+extension);
            }
            // Once a blocking result is held it is never replaced. For results allow, block,
            // allow, the kept result is the second one.
            if(policyResult == null || !policyResult.shouldBlock()) {
                policyResult = filePolicyResult;
            }
        }

        if(sessionActivityId.equalsIgnoreCase("File Download")) {
            buildTransactionData(proxyResponse.ctx(), policyResult, payloadData, "File Download", null);
        }
        
        if(sessionActivityId.equalsIgnoreCase("File Upload")) {
            
            // The map holds references to the same lists, so the removals made by
            // updateUploadedFilesMeta on the next line are visible through uploadMeta.
            Map<String, ArrayList> uploadMeta = new HashMap<>();
            uploadMeta.put("filenamesList", filenamesList);
            uploadMeta.put("fileExtensionList", fileExtensionList);
            uploadMeta.put("fileSizeList", fileSizeList);
            uploadMeta.put("policyResultList", policyResultList);
            updateUploadedFilesMeta(payloadData, fileBlockList, filenamesList, fileSizeList, fileExtensionList, policyResultList);
            
            proxyResponse.ctx().transactionData().fileActivity("File Upload");
            buildTransactionData(proxyResponse.ctx(), policyResult, payloadData, "File Upload", uploadMeta);
        }
        // Runs for every activity type and overwrites applicationName with the session identity's
        // display name.
        buildTransactionSession(proxyResponse.ctx(), identity, globalCookie);

        buildResponse(proxyResponse, fileBlockList, originHeader);
    }

    /**
     * The request's Origin when it is the proxy domain or one of its hosts, the only pages that may
     * read the answer with the user's cookies; otherwise the proxy domain's origin, which no other
     * site matches.
     */
    static String allowedOrigin(FullProxyRequest request) {
        String origin = request.header(ORIGIN);
        // URI.create throws IllegalArgumentException on a malformed Origin. An Origin without a
        // host, such as "null", falls through to the proxy domain's origin.
        String host = origin == null ? null : URI.create(origin).getHost();
        String domain = request.proxyDomain();
        // For proxy domain d, a host of d or x.d passes. A host like xd fails because the leading
        // dot is required in the suffix match.
        return host != null && (host.equals(domain) || host.endsWith("." + domain)) ? origin : "https://" + domain;
    }

    private static JSONObject getPayloadData(FullProxyRequest request) {
        String fileRequestInformation = request.content();
        return fileRequestInformation.isBlank() ? null : new JSONObject(fileRequestInformation);
    }

    /**
     * Answers 400 with an empty body and without CORS headers.
     */
    private static void handleEmptyRequestBody(FullProxyResponse proxyResponse) {
        proxyResponse.content("").status(BAD_REQUEST);
    }

    /**
     * Always answers 200 with fileBlockList as a JSON array. Blocking is signalled only through
     * the list and the optional alertDetails, not through the status.
     */
    private static void buildResponse(FullProxyResponse proxyResponse, 
                                        ArrayList<String> fileBlockList, 
                                            String originHeader) {

        JSONObject result = new JSONObject().put("fileBlockList", fileBlockList);

        proxyResponse
                .header(ACCESS_CONTROL_ALLOW_ORIGIN, originHeader)
                .header(ACCESS_CONTROL_ALLOW_CREDENTIALS, "true")
                .header(ACCESS_CONTROL_ALLOW_METHODS, "POST, OPTIONS, PUT")
                .header(ACCESS_CONTROL_ALLOW_HEADERS, "Content-Type");


        // For activity "File Upload" with blocked ["a.exe", "b.bat"], the header becomes "File
        // Upload Blocked" and the message starts "File Upload of a.exe, b.bat".
        if(!fileBlockList.isEmpty()) {
            String fileActivity = proxyResponse.ctx().transactionData().fileActivity();
            result.put("alertDetails", new JSONObject()
                .put("customHeader", fileActivity+" Blocked")
                .put("customMessage", fileActivity+" of "+String.join(", ", fileBlockList)+" is blocked by your organisation security policy")
            );
        }

        proxyResponse.content(result.toString()).status(OK);
    }


    /**
     * Runs only for action "drop files" with at least one blocked file. It then keeps only the
     * blocked files' entries, removing the same index from all four parallel lists so they stay
     * aligned.
     */
    private static void updateUploadedFilesMeta(JSONObject payloadData, 
                                                    ArrayList<String> fileBlockList, 
                                                        ArrayList<String> filenamesList, 
                                                            ArrayList<Long> fileSizeList, 
                                                                ArrayList<String> fileExtensionList, 
                                                                    ArrayList<PolicyResult> policyResultList) {
        
        // payloadData.get throws JSONException if "action" is absent, so upload payloads must
        // carry it.
        if(payloadData.get("action").equals("drop files") && !fileBlockList.isEmpty()) {
            for(int i = 0; i < filenamesList.size(); i++) {
                if(!fileBlockList.contains(filenamesList.get(i)+"."+fileExtensionList.get(i))) {
                    filenamesList.remove(i);
                    fileExtensionList.remove(i);
                    fileSizeList.remove(i);
                    policyResultList.remove(i);
                    // Stepping back rechecks the index that the next entry shifted into. For
                    // example, names [a, b, c] with only "b.x" blocked leave [b].
                    i--;
                }
            }
        }
    }

    /**
     * Records the chosen policy result and activity on the context's TransactionData. uploadMeta
     * is used only for uploads.
     */
    private static void buildTransactionData(
            TransactionContext transactionContext,
            PolicyResult policyResult,
            JSONObject payloadData,
            String activityType,
            Map<String, ArrayList> uploadMeta
    ) {

        TransactionData transactionData = transactionContext.transactionData();

        transactionData.policy(policyResult.toString());
        transactionData.blocked(String.valueOf(policyResult.shouldBlock()));
        // Later overwritten by buildTransactionSession with the session identity's display name.
        transactionData.applicationName(payloadData.getString("identity_displayName"));

        String wsHost = payloadData.getString("application_name");
        transactionData.wsHost(wsHost);
        transactionData.fileActivity(activityType);

        // A blocking result marks the transaction with the VALIDATION_ERROR status code and
        // reason, plus a fixed client failure message.
        if(policyResult.shouldBlock()) {
            transactionData.statusCode(VALIDATION_ERROR.status().code());
            transactionData.statusCodeAsText(VALIDATION_ERROR.status().reasonPhrase());
            transactionData.clientFailureMsg("Request Blocked By Admin. Reason : Blocked by Policy");
        }

        switch(activityType) {
            case "File Download":
                transactionData.taggedFilter("casb_filedownload");
                // Records one file only, taken from the payload, which after the loop in
                // handleRoute holds the last evaluated file's metadata.
                transactionData.fileName(payloadData.getString("session_metadata_fileName"));
                transactionData.fileSize(payloadData.getLong("session_metadata_fileSize"));
                transactionData.fileType(payloadData.getString("session_metadata_fileExtension"));
                break;

            case "File Upload":
                // The tag string is comma-separated: the general upload tag plus one derived from
                // the application host.
                transactionData.taggedFilter("casb_fileupload"+","+AuditLogConstants.getFileUploadTag(wsHost));
                if(uploadMeta != null) {
                    transactionData.fileUploadFilenames(uploadMeta.get("filenamesList"));
                    transactionData.fileUploadFileExtensions(uploadMeta.get("fileExtensionList"));
                    transactionData.fileUploadFileSize(uploadMeta.get("fileSizeList"));
                    transactionData.fileUploadPolicyResults(uploadMeta.get("policyResultList"));
                }
                
                break;
        }
    }

    private static void buildTransactionSession(TransactionContext transactionContext,
            SessionIdentity sessionIdentity, GlobalCookie globalCookie) {
        // Fills the audit fields from the session identity and the global cookie's geolocation.
        TransactionData transactionData = transactionContext.transactionData();

        transactionData.skipAudit(FALSE);
        transactionData.location(globalCookie.geoLocation().location().toLowerCase());
        transactionData.time(RequestOccurrence.getDateTimeInMillis(globalCookie.geoLocation().timezone()));
        transactionData.applicationName(sessionIdentity.displayName());
        String vendor = sessionIdentity.appName();
        // Looked up by the wsHost stored earlier by buildTransactionData. When no activity branch
        // ran, this is whatever wsHost the TransactionData already held.
        DomainInfo domainInfo=  DomainAppMapper.optGetChildApplicationInfo(transactionData.wsHost(), vendor, "-");
        transactionData.cloud_app(domainInfo.getAppName());
        transactionData.clientHostName(sessionIdentity.actor());
        transactionData.hostId(sessionIdentity.hostId());
        transactionData.zlOrgId(sessionIdentity.zlOrgId());
        transactionData.l3cZaaid(sessionIdentity.orgId());
        transactionData.instanceId(sessionIdentity.instanceId());
        transactionData.isATAEnabled(sessionIdentity.isATAEnabled());

        boolean isCategoryEmpty = Objects.isNull(sessionIdentity.appCategories()) || sessionIdentity.appCategories().isEmpty();
        // Integer.MIN_VALUE is mapped to -1 in the recorded reputation.
        int appRepuration = (sessionIdentity.appReputation() == Integer.MIN_VALUE) ? -1 : sessionIdentity.appReputation();
        // The primary category is the first comma-separated entry of the identity's categories.
        // "a,b" gives "a", and a null or empty value gives "Unknown Category".
        String primaryCategory = isCategoryEmpty ? "Unknown Category" : sessionIdentity.appCategories().split(
                ",")[0];

        transactionData.appReputation(appRepuration);
        // The full category list comes from the domain lookup, while the primary and URL
        // categories come from the session identity.
        transactionData.appCategories(domainInfo.getCategory());
        transactionData.appPrimaryCategory(primaryCategory);
        transactionData.urlCategory(primaryCategory);

        transactionData.ipReputation(globalCookie.geoLocation().ipAddrRep());
        transactionData.ipCategories(globalCookie.geoLocation().ipCategories());
    }

    private boolean isPreFlightRequest(FullProxyRequest proxyRequest) {
        // Only OPTIONS counts as a preflight. The request is compared by reference to Netty's
        // shared OPTIONS constant.
        return proxyRequest.request().method() == OPTIONS;
    }

    private void handlePreflightRequest(FullProxyResponse proxyResponse, String originHeader) {
        proxyResponse
                .header(CONTENT_LENGTH, 0)
                .header(ACCESS_CONTROL_ALLOW_ORIGIN, originHeader)
                .header(ACCESS_CONTROL_ALLOW_CREDENTIALS, "true")
                .header(ACCESS_CONTROL_ALLOW_METHODS, "POST, OPTIONS, PUT")
                .header(ACCESS_CONTROL_ALLOW_HEADERS, "Content-Type");
    }

    public FileRHandler(GlobalCookieSerializer globalCookieSerializer, OrgCookieSerializer orgCookieSerializer) {
        this.globalCookieSerializer = globalCookieSerializer;
        this.orgCookieSerializer = orgCookieSerializer;
    }
}
