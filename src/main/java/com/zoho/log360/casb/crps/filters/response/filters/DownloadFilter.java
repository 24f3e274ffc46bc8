/*
 * Header filter on proxied responses that decides whether a file download is blocked; true means
 * block. It takes the file name and size from the response headers and adds the transaction's
 * file-hash data. It also adds the user's session identity, user agent, time and location, all in
 * one flat JSON policy input. The session policy enforcer then gives a verdict using the org's
 * instance token from Hypermem, and the result is written to the transaction data for auditing.
 */
package com.zoho.log360.casb.crps.filters.response.filters;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.log360.casb.crps.ata.webroot.domain.DomainAppMapper;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemClient;
import com.zoho.log360.casb.crps.entities.AccessMedium;
import com.zoho.log360.casb.crps.entities.GlobalCookie;
import com.zoho.log360.casb.crps.entities.OrgCookie;
import com.zoho.log360.casb.crps.entities.OrgSession;
import com.zoho.log360.casb.crps.entities.PolicyInput;
import com.zoho.log360.casb.crps.entities.RequestOccurrence;
import com.zoho.log360.casb.crps.entities.SessionId;
import com.zoho.log360.casb.crps.entities.SessionIdentity;
import com.zoho.log360.casb.crps.entities.UserSession;
import com.zoho.log360.casb.crps.entities.serializers.OrgCookieSerializer;
import com.zoho.log360.casb.crps.filters.HeaderFilter;
import com.zoho.log360.casb.crps.policy.PolicyResult;
import com.zoho.log360.casb.crps.policy.sessionpolicy.rulefilter.SessionPolicyEnforcer;
import com.zoho.log360.casb.crps.proxy.ProxyException;
import com.zoho.log360.casb.crps.proxy.connection.TransactionContext;
import com.zoho.log360.casb.crps.proxy.connection.TransactionData;
import com.zoho.log360.casb.crps.proxy.http.HeaderParser;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.routes.handlers.access.AccessRHandler;
import com.zoho.log360.casb.crps.routes.handlers.parser.UserAgentParser;

import java.util.Objects;
import java.util.Optional;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadFilter implements HeaderFilter<ProxyResponse> {

    private final OrgCookieSerializer orgCookieSerializer;

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    @Override
    public boolean filter(ProxyResponse proxyResponse) {
        TransactionData transactionData = proxyResponse.ctx().transactionData();
        String requestOrigin = proxyResponse.ctx().proxyRequest().requestOrigin;
        // Image and XHR fetches, matched case-insensitively, are never treated as downloads.
        if (Objects.nonNull(requestOrigin) && (requestOrigin.equalsIgnoreCase("img-src") || requestOrigin.equalsIgnoreCase("xhr"))) {
            return false;
        }

        String fileName = HeaderParser.extractDownloadFilename(proxyResponse.response().headers().get("content-disposition"));

        // A null name skips the checks and allows the response. A name is checked only if it
        // splits into two or more dot-separated parts: "report.pdf" qualifies, while "README" and
        // "file." do not, because split drops the trailing empty part.
        if (Objects.nonNull(fileName) && fileName.split("\\.").length > 1) {
            try {

                String fileSizeStr = proxyResponse.response().headers().get("content-length");
                // A missing, blank or non-numeric Content-Length counts as size 0.
                int fileSize = parseContentLength(fileSizeStr);

                int fileHashReputation = transactionData.fileHashReputation();
                String extension = "";
                if (fileName.contains(".")) {
                    // The split is at the last dot: "archive.tar.gz" gives extension "gz" and name
                    // "archive.tar". The shortened name is what is reported and audited below.
                    extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                    fileName = fileName.substring(0, fileName.lastIndexOf("."));
                }

                JSONObject policyInput = new JSONObject();
                policyInput.put("session_metadata_fileName",fileName);
                policyInput.put("session_metadata_fileSize",fileSize);
                policyInput.put("session_metadata_fileExtension",extension);
                policyInput.put("session_metadata_fileHashRep",fileHashReputation);
                policyInput.put("session_metadata_fileHashes",transactionData.fileHashes());
                // The activity id is sent lowercased as "file download", while the audit record
                // stores "File Download".
                policyInput.put("session_activityId", "File Download".toLowerCase());


                GlobalCookie globalCookie = transactionData.globalCookie();

                final String sessionId = proxyResponse.ctx().proxyRequest().sessionId;
                // Picks the global-cookie session whose id string equals the request's session id.
                // If none matches, orElseThrow raises and the catch below blocks the download.
                final Optional<UserSession> session = globalCookie.sessions().stream().filter(userSession -> userSession.sessionId().toString().equals(sessionId)).findFirst();
                SessionIdentity identity = session.map(UserSession::sessionIdentity).orElseThrow();

                OrgCookie orgCookie = orgCookieSerializer.deserialize(transactionData.orgCookie());
                Optional<OrgSession> orgSession = orgCookie.sessions().stream().filter(orgSession1 -> orgSession1.sessionId().equals(SessionId.of(sessionId))).findFirst();

                AccessMedium accessMedium = UserAgentParser.getUserAgentData(proxyResponse.ctx().proxyRequest());
                // The global cookie's timezone and location feed the access-policy part of the
                // input.
                RequestOccurrence requestOccurrence = RequestOccurrence.getRequestOccurrence(globalCookie.geoLocation().timezone());

                PolicyInput accessPolicyInput = AccessRHandler.accessPolicyInput(identity,accessMedium,requestOccurrence,globalCookie.geoLocation());

                JSONObject accessPolicyObject;
                try {
                    accessPolicyObject = accessPolicyInput.toJson();
                } catch (JsonProcessingException e) {
                    throw new RuntimeException(e);
                }

                // Every top-level key of the access policy JSON is copied into the flat input,
                // replacing any file key with the same name.
                for(String name : JSONObject.getNames(accessPolicyObject)) {
                    policyInput.put(name, accessPolicyObject.get(name));
                }

                String uuid = identity.orgId();
                // The instance token is looked up under the identity's org id; a miss throws, and
                // the catch below then blocks the download.
                String instanceToken = HypermemClient.getInstance().get(uuid,String.class).orElseThrow(()->new RuntimeException("Instance token not found for uuid: " + uuid));
                final var policyResult = SessionPolicyEnforcer.evaluateFileActivity(policyInput, instanceToken);

                // Audit data is recorded before the block check, so both allowed and blocked
                // downloads are logged.
                buildTransactionData(proxyResponse.ctx(),policyResult,policyInput);
                if (policyResult.shouldBlock()){
                    JSONObject policyDetails = new JSONObject();
                    policyDetails.put("appname", proxyResponse.ctx().proxyRequest().appName);
                    policyDetails.put("filesBlocked", fileName);
                    policyDetails.put("action", "download");
                    // The details go on the request headers, not the response, as a JSON string
                    // with the app name, the extension-less file name and action "download".
                    proxyResponse.ctx().proxyRequest().header("filePolicyDetails", policyDetails.toString());
                }

                return policyResult.shouldBlock();
            } catch (Exception ex) {
                // Only the exception message is logged, not the stack trace.
                SERVER.error("Error in DownloadFilter for sessionId: {}, error: {}",proxyResponse.ctx().proxyRequest().sessionId,ex.getMessage());
                // A transaction without a session passes unaudited, as the proxy passes it; a session whose check fails is blocked.
                return Objects.nonNull(transactionData.globalCookie());
            }

        }
        return false;
    }

    /**
     * Clamps the header value into int range: "5000000000" gives 2147483647, "-5" gives 0, and "
     * 42 " gives 42 after trimming.
     */
    private static int parseContentLength(String value) {
        if (Objects.isNull(value) || value.isBlank()) {
            return 0;
        }
        try {
            long length = Long.parseLong(value.trim());
            return (int) Math.max(0L, Math.min(length, Integer.MAX_VALUE));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Writes the file-download audit record from the verdict and the assembled input.
     * "identity_displayName" must come from the merged access-policy keys, since getString throws
     * otherwise and the caller's catch then blocks.
     */
    private static void buildTransactionData(TransactionContext transactionContext,PolicyResult policyResult,JSONObject policyInput) {
        TransactionData transactionData = transactionContext.transactionData();
        transactionData.taggedFilter("casb_filedownload");
        transactionData.policy(policyResult.toString());

        transactionData.fileName(policyInput.getString("session_metadata_fileName"));
        transactionData.fileSize(policyInput.getInt("session_metadata_fileSize"));
        transactionData.fileType(policyInput.getString("session_metadata_fileExtension"));
        transactionData.fileActivity("File Download");
        transactionData.applicationName(policyInput.getString("identity_displayName"));
        // Resolves a child application name from the request host and the display name; the result
        // is stored as cloud_app.
        final String appName = DomainAppMapper.optGetChildApplicationName(transactionContext.proxyRequest().hostName, transactionData.applicationName());
        transactionData.cloud_app(appName);
        boolean shouldBlock = policyResult.shouldBlock();
        transactionData.blocked(String.valueOf(shouldBlock));

        // A block records the VALIDATION_ERROR status code and reason with a fixed admin-block
        // message; allowed downloads leave these fields unset here.
        if (shouldBlock) {
            transactionData.statusCode(ProxyException.ErrorCode.VALIDATION_ERROR.status().code());
            transactionData.statusCodeAsText(ProxyException.ErrorCode.VALIDATION_ERROR.status().reasonPhrase());
            transactionData.clientFailureMsg("Request Blocked By Admin. Reason : Blocked by Policy");
        }
    }

    public DownloadFilter(final OrgCookieSerializer orgCookieSerializer) {
        this.orgCookieSerializer = orgCookieSerializer;
    }

}
