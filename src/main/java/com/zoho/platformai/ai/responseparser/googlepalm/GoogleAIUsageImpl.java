/*
 * Maps Google token counts onto Usage.
 */
package com.zoho.platformai.ai.responseparser.googlepalm;

import com.zoho.platformai.ai.model.Usage;

import org.json.JSONObject;

/**
 * Token counts from a Google usageMetadata object.
 */
public class GoogleAIUsageImpl extends Usage {

    public GoogleAIUsageImpl(JSONObject usageMetadata) {
        // Each missing count becomes 0; candidatesTokenCount is the completion count, and the
        // total is taken as sent, not summed.
        super(usageMetadata.optInt("promptTokenCount"), usageMetadata.optInt("candidatesTokenCount"), usageMetadata.optInt("totalTokenCount"));
    }
}
