package com.zoho.log360.casb.crps.controller.responses;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.zoho.log360.casb.crps.ata.TAConfigProps;
import com.zoho.log360.casb.crps.controller.casb.ControllerProps;

/**
 * The aliases let the upper-case keys bind to these components; the component names themselves are
 * still accepted.
 */
public record TAFeedsInfo(@JsonAlias("THREAT_FEED_VERSION") Long versionId,
                          @JsonAlias("THREAT_OAUTH_TOKEN") String oauthToken,
                          @JsonAlias("THREAT_FEED_URL") String url) {

    /**
     * Gives the threat feed's endpoint
     *
     * @return threat feed's endpoint
     */
    public String getThreatFeedURI() {
        return getBaseURI() + "/getThreatAnalyticsFeedUpdates";
    }

    /**
     * Gives the token's endpoint
     *
     * @return token's endpoint
     */
    public String getThreatTokenURI() {
        return getBaseURI() + "/getAccessToken";
    }

    /**
     * Gives the base URI of the threat feed based on the deployment mode
     *
     * @return base URI of the threat feed
     */
    public String getBaseURI() {
        // In CSEZ mode (compared case-sensitively) the configured l3c host replaces the URL from
        // the response.
        return TAConfigProps.props().tafeedsDeploymentMode().equals("CSEZ") ? ControllerProps.props().l3chostname() : url();
    }
}
