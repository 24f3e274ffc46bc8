/*
 * Turns a raw costs response into an OrganizationCosts after the error check. Each entry of "data"
 * becomes a bucket holding its start and end time, the sum of its results' amount values and a
 * currency, and the page's has_more and next_page are copied for paging. A missing "data",
 * "results" or "amount" is read as empty, so a page without data gives a costs object with no
 * buckets.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.organization.costs.OrganizationCosts;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses an organisation costs page: per bucket, the sum of its results' amounts.
 */
public class OpenAIOrganizationCostsResponseImpl {

    public static OrganizationCosts getResponse(HashMap<String, Object> responseMap) throws AIException {
        // Runs before any parsing, so an error answer throws instead of being read as costs.
        OpenAIErrorUtil.checkError(responseMap);
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        OrganizationCosts costs = new OrganizationCosts();
        JSONArray data = responseObj.optJSONArray("data", new JSONArray());
        for (int i = 0; i < data.length(); i++) {
            JSONObject bucketObj = data.getJSONObject(i);
            OrganizationCosts.Bucket bucket = new OrganizationCosts.Bucket();
            bucket.setStartTime(bucketObj.optLong("start_time"));
            bucket.setEndTime(bucketObj.optLong("end_time"));
            JSONArray results = bucketObj.optJSONArray("results", new JSONArray());
            for (int j = 0; j < results.length(); j++) {
                JSONObject amount = results.getJSONObject(j).optJSONObject("amount", new JSONObject());
                // A running total per bucket: results worth 1.5 and 2.25 give 3.75, and a result
                // with no amount or value adds 0.
                bucket.setAmount(bucket.getAmount() + amount.optDouble("value", 0));
                // The last result that names a currency wins, and a result without one keeps the
                // currency already set.
                bucket.setCurrency(amount.optString("currency", bucket.getCurrency()));
            }
            costs.getBuckets().add(bucket);
        }
        costs.setHasMore(responseObj.optBoolean("has_more"));
        // Null, not an empty string, when the page has no next_page.
        costs.setNextPage(responseObj.optString("next_page", null));
        return costs;
    }
}
