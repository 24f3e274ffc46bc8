package com.zoho.platformai.ai.responseparser.zia;

import com.zoho.platformai.ai.model.Usage;

import org.json.JSONObject;

/**
 * Token counts from this package's provider's usage object.
 */
public class ZiaUsageImpl extends Usage {

    public ZiaUsageImpl(JSONObject usage) {
        super(usage.optInt("prompt_tokens"), usage.optInt("completion_tokens"), usage.optInt("total_tokens"));
    }
}
