/*
 * Reads each data entry's embedding array through toVector into a list of Double lists, plus the
 * model and token usage; the Ollama parser reuses toVector for its single vector.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.Usage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses an embeddings answer: one vector per input, in input order.
 */
public class OpenAIEmbedGenerationImpl extends EmbedGeneration {

    public static EmbedGeneration getResponse(HashMap<String, Object> responseMap) throws AIException {
        OpenAIErrorUtil.checkError(responseMap);
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        List<List<Double>> embeddings = new ArrayList<>();
        // Vectors keep the order of the data array; a missing data array gives no vectors.
        JSONArray data = responseObj.optJSONArray("data", new JSONArray());
        for (int i = 0; i < data.length(); i++) {
            embeddings.add(toVector(data.getJSONObject(i).getJSONArray("embedding")));
        }
        OpenAIEmbedGenerationImpl embedGeneration = new OpenAIEmbedGenerationImpl();
        embedGeneration.setEmbeddings(embeddings);
        embedGeneration.setModel(responseObj.optString("model", null));
        JSONObject usage = responseObj.optJSONObject("usage");
        if (usage != null) {
            // Embeddings produce no output tokens, so the completion count is fixed at 0 and the
            // total is taken as sent.
            embedGeneration.setUsage(new Usage(usage.optInt("prompt_tokens"), 0, usage.optInt("total_tokens")));
        }
        return embedGeneration;
    }

    /**
     * Copies a JSON number array into doubles, so [1, -0.5] gives [1.0, -0.5]; getDouble throws
     * JSONException on a non-numeric item.
     */
    public static List<Double> toVector(JSONArray array) {
        List<Double> vector = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            vector.add(array.getDouble(i));
        }
        return vector;
    }
}
