/*
 * Extractor chosen for microsoft, office, sharepoint and officeapps hosts. Its rules come from a
 * static list set through setOfficeRequestMatcherRules.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy.metadataextractor;

import com.zoho.log360.casb.crps.policy.sessionpolicy.rulematcher.Rule;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;

import java.util.List;

import org.json.JSONObject;

public class OfficeMetaDataExtractor extends MetaDataExtractor {

    private static List<Rule> o365FileRequestMatchingRules = null;

    @Override
    public JSONObject extract(FullProxyRequest reqObject,Rule rule, JSONObject metadata) {

        // FileMetaDataExtractor ignores this return value, so for these hosts the caller's
        // metadata object keeps its contents.
        return null;
    }

    @Override
    public List<Rule> getRules() {
        return o365FileRequestMatchingRules;
    }

    public static void setOfficeRequestMatcherRules(List<Rule> rules){
        o365FileRequestMatchingRules = rules;
    }
}
