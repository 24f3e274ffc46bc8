/*
 * Decides whether a proxied request breaks its organization's session policies. isPolicyViolated
 * reads the user's session from the global and org cookies and builds a JSON policy input. It then
 * reads the org's instance token from Hypermem, fetches the org's control policies and runs them
 * through a session-policy PolicyMatcher. Finally it stores the result on the request's
 * transaction data. Both cookie serializers are static and set once in the static initializer,
 * which every call depends on. isSuspectedRequest is a separate check based on host-specific
 * metadata rules.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy.rulefilter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.log360.casb.crps.auth.JweManager;
import com.zoho.log360.casb.crps.auth.JwtManager;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemClient;
import com.zoho.log360.casb.crps.config.keystore.KeyEntryType;
import com.zoho.log360.casb.crps.config.keystore.KeyStoreManager;
import com.zoho.log360.casb.crps.config.props.ServerProps;
import com.zoho.log360.casb.crps.controller.casb.CasbController;
import com.zoho.log360.casb.crps.controller.responses.ControlPolicies;
import com.zoho.log360.casb.crps.entities.AccessMedium;
import com.zoho.log360.casb.crps.entities.PolicyInput;
import com.zoho.log360.casb.crps.entities.PolicyType;
import com.zoho.log360.casb.crps.entities.RequestOccurrence;
import com.zoho.log360.casb.crps.entities.SessionId;
import com.zoho.log360.casb.crps.entities.UserSession;
import com.zoho.log360.casb.crps.entities.serializers.GlobalCookieSerializer;
import com.zoho.log360.casb.crps.entities.serializers.OrgCookieSerializer;
import com.zoho.log360.casb.crps.policy.PolicyMatcher;
import com.zoho.log360.casb.crps.policy.PolicyResult;
import com.zoho.log360.casb.crps.policy.sessionpolicy.metadataextractor.FileMetaDataExtractor;
import com.zoho.log360.casb.crps.policy.sessionpolicy.metadataextractor.MetaDataExtractor;
import com.zoho.log360.casb.crps.policy.sessionpolicy.rulematcher.Rule;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.routes.handlers.access.AccessRHandler;
import com.zoho.log360.casb.crps.routes.handlers.parser.UserAgentParser;

import io.netty.handler.codec.http.HttpHeaderNames;

import java.util.Collections;
import java.util.Objects;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionPolicyEnforcer {


    private static final Logger log  = LoggerFactory.getLogger(SessionPolicyEnforcer.class);

    /**
     * Set only by the static initializer; both stay null if it fails.
     */
    static private GlobalCookieSerializer globalCookieSerializer;
    static private OrgCookieSerializer orgCookieSerializer;

    /**
     * Cookies are scoped to the nimbus domain in nimbus mode and to the proxy domain otherwise.
     */
    private static final String COOKIE_DOMAIN = ServerProps.props().nimbusMode() ? ServerProps.props().nimbusDomain() : ServerProps.props().proxyDomain();

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    static {
        try {

            // Each serializer gets its own KeyStoreManager but the same SAML key entry. The global
            // serializer is built on JwtManager and the org serializer on JweManager.
            globalCookieSerializer = new GlobalCookieSerializer(JwtManager.create(new KeyStoreManager(KeyStoreManager.create()).entry(KeyEntryType.SAML)), COOKIE_DOMAIN);
            orgCookieSerializer = new OrgCookieSerializer(JweManager.create(new KeyStoreManager(KeyStoreManager.create()).entry(KeyEntryType.SAML)), COOKIE_DOMAIN);
        } catch (Exception e) {
            // Failures are only logged, so class loading continues with null serializers.
            SERVER.error("Unable to initialize globalCookieSerializer", e);
        }
    }

    public static boolean isPolicyViolated(FullProxyRequest fullHttpMessage)
    {
        FullProxyRequest proxyRequest = fullHttpMessage;
        // Throws if the Cookie header does not yield a global cookie.
        var globalCookie = globalCookieSerializer.deserialize(fullHttpMessage.request().headers().get(HttpHeaderNames.COOKIE)).orElseThrow();

        var sessionId = fullHttpMessage.sessionId;
        // Picks the first session in the global cookie whose id string equals the request's
        // session id. With no match, the orElseThrow below throws NoSuchElementException.
        var session = globalCookie.sessions().stream().filter(userSession -> userSession.sessionId().toString().equals(sessionId)).findFirst();

        var identity = session.map(UserSession::sessionIdentity).orElseThrow();
        var orgCookie = orgCookieSerializer.deserialize(proxyRequest.header(HttpHeaderNames.COOKIE)).orElseThrow();
        var orgSession = orgCookie.sessions().stream().filter(currentOrgSession -> currentOrgSession.sessionId().equals(SessionId.of(String.valueOf(sessionId)))).findFirst();

        // The request time is taken in the timezone of the geolocation stored in the global
        // cookie.
        var requestOccurrence = RequestOccurrence.getRequestOccurrence(globalCookie.geoLocation().timezone());

        PolicyInput accessPolicyInput = AccessRHandler.accessPolicyInput(identity, accessMediumFrom(proxyRequest), requestOccurrence, globalCookie.geoLocation());

        JSONObject accessPolicyObject = null;
        try {
            accessPolicyObject = accessPolicyInput.toJson();
        }
        catch (JsonProcessingException e)
        {
            SERVER.error("Error while processing accessPolicyObject: ",e);
        }

        String uuid = identity.orgId();
        // The token is read from Hypermem under the org id. A missing entry throws
        // RuntimeException, which ends the check.
        String instanceToken = HypermemClient.getInstance().get(uuid, String.class)
                .orElseThrow(() -> new RuntimeException("Instance token not found for uuid: " + uuid));
       
        PolicyResult policyResult = SessionPolicyEnforcer.evaluateSessionPolicies(accessPolicyObject, instanceToken,fullHttpMessage,fullHttpMessage.hostName());
        // The result's string form is stored in the transaction data before the block decision is
        // returned.
        buildTransactionData(proxyRequest,policyResult);
        return policyResult.shouldBlock();

    }
    private static void buildTransactionData(ProxyRequest proxyRequest, PolicyResult policyResult)
    {
        proxyRequest.ctx().transactionData().policy(policyResult.toString());
    }

    /**
     * Returns true only when an extractor exists for the request's host and yields a non-null
     * Rule. A failed extractor lookup is logged and counts as no match.
     */
    public static boolean isSuspectedRequest(ProxyRequest request)
    {
        MetaDataExtractor metadataExtractor = null;
        boolean policyMatched = false;

        try {
            metadataExtractor = FileMetaDataExtractor.getMetadataExtractor(request.hostName());
        }
        catch(Exception e)
        {
            SERVER.error(e.toString(),e);
        }

        if(metadataExtractor!=null)
        {
            Rule filteredRule = metadataExtractor.getFilterdRule(request);
            policyMatched = (filteredRule !=null);
        }
        return policyMatched;
    }
    public static PolicyResult evaluateSessionPolicies(JSONObject sessionObject, String instanceToken,FullProxyRequest request,String hostname)
    {
        return evaluateFileActivity(sessionObject, instanceToken,request,hostname);
    }

    public static PolicyResult evaluateFileActivity(JSONObject sessionPolicyInput, String instanceToken,FullProxyRequest request,String hostName)
    {
        // The org id comes from the "identity_orgId" key of the policy input, and org.json's
        // getString throws JSONException if that key is absent.
        ControlPolicies organizationPolicies = fetchOrganizationPolicies(sessionPolicyInput.getString("identity_orgId"), instanceToken);
        // A null policy list becomes an empty one, so the matcher always receives a list.
        if(Objects.isNull(organizationPolicies.policies()))
        {
            organizationPolicies = new ControlPolicies(Collections.emptyList());
        }
        //SessionPolicy
        PolicyMatcher policyMatcher = new PolicyMatcher(PolicyType.SESSION_POLICY);
        // The matcher is built for PolicyType.SESSION_POLICY and applied to the org policies with
        // the JSON input. Its PolicyResult is returned unchanged.
        return policyMatcher.applyPolicy(organizationPolicies,sessionPolicyInput);

    }
    /**
     * Same steps as the overload above, for callers without a request or host name.
     */
    public static PolicyResult evaluateFileActivity(JSONObject sessionPolicyInput, String instanceToken)
    {
        ControlPolicies organizationPolicies = fetchOrganizationPolicies(sessionPolicyInput.getString("identity_orgId"), instanceToken);
        if(Objects.isNull(organizationPolicies.policies()))
        {
            organizationPolicies = new ControlPolicies(Collections.emptyList());
        }
        //SessionPolicy
        PolicyMatcher policyMatcher = new PolicyMatcher(PolicyType.SESSION_POLICY);
        return policyMatcher.applyPolicy(organizationPolicies,sessionPolicyInput);

    }


        /**
         * Derives the access medium from the request's user agent; any throwable propagates
         * unchanged.
         */
        private static AccessMedium accessMediumFrom(final ProxyRequest proxyRequest) {
        try {
            return UserAgentParser.getUserAgentData(proxyRequest);
        } catch (Throwable ex) {
            throw ex;
        }
    }

        /**
         * A new CasbController is created on every call, so this class keeps none of the fetched
         * policies.
         */
        public static ControlPolicies fetchOrganizationPolicies(String orgId, String instanceToken) {
        return new CasbController().getControlPolicies(orgId, instanceToken);
    }

    public static record ApplicationDetails(long applicationId,String applicationName)
    {
    }
        public static void processRequest(JSONObject sessionPolicyObject,FullProxyRequest request,String hostName)
        {
            FileMetaDataExtractor.getFileMetadata(sessionPolicyObject,request,hostName);
        }
        public static ApplicationDetails getApplicationDetails(FullProxyRequest request)
        {
            // The name is the second dot-separated label of the host, so host a.b.c gives b. A
            // host without a dot throws ArrayIndexOutOfBoundsException, and the id is always 1.
            String appName = request.hostName().split("\\.")[1];
            return new ApplicationDetails(1,appName);
        }
        
    }
