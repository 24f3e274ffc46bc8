/*
 * Turns the data array of a models list answer into a ResponseList of AIModel entries, one per
 * item, in order.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ResponseList;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses a models list answer.
 */
public class OpenAIModelImpl extends AIModel {

    public static ResponseList<AIModel> getResponseAsList(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
        OpenAIErrorUtil.checkError(responseMap);
        // A missing data array gives an empty list.
        JSONArray data = new JSONObject(String.valueOf(responseMap.get("response"))).optJSONArray("data", new JSONArray());
        ResponseList<AIModel> models = new ResponseList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject modelObj = data.getJSONObject(i);
            OpenAIModelImpl model = new OpenAIModelImpl();
            // A missing id or owned_by stays null, and a missing created becomes 0.
            model.setId(modelObj.optString("id", null));
            model.setOwnedBy(modelObj.optString("owned_by", null));
            model.setCreated(modelObj.optLong("created"));
            models.add(model);
        }
        return models;
    }
}
