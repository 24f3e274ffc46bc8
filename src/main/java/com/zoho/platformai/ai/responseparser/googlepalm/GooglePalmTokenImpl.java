/*
 * Builds one TokenGeneration from two separate countMessageTokens answers, one for the input text
 * and one for the output text.
 */
package com.zoho.platformai.ai.responseparser.googlepalm;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.TokenGeneration;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Parses the two countMessageTokens answers, {"tokenCount":N}, of an input and an output text.
 */
public class GooglePalmTokenImpl extends TokenGeneration {

    public static TokenGeneration getResponse(HashMap<String, Object> inputResponseMap, HashMap<String, Object> outputResponseMap, String aiVendor) throws AIException {
        // Both answers go through GooglePalmUtil.checkError before either is parsed.
        GooglePalmUtil.checkError(inputResponseMap);
        GooglePalmUtil.checkError(outputResponseMap);
        GooglePalmTokenImpl tokenGeneration = new GooglePalmTokenImpl();
        // A missing tokenCount gives 0, so an answer of {} yields 0 input tokens.
        tokenGeneration.setInputTokens(new JSONObject(String.valueOf(inputResponseMap.get("response"))).optInt("tokenCount"));
        tokenGeneration.setOutputTokens(new JSONObject(String.valueOf(outputResponseMap.get("response"))).optInt("tokenCount"));
        return tokenGeneration;
    }
}
