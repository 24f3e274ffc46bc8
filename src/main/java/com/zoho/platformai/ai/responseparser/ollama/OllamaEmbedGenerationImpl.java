/*
 * Wraps Ollama's single embedding vector into the list form that EmbedGeneration uses for many
 * inputs.
 */
package com.zoho.platformai.ai.responseparser.ollama;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.responseparser.openai.OpenAIEmbedGenerationImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAIErrorUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Parses an Ollama embeddings answer, {"embedding":[...]}, the vector of its one prompt.
 */
public class OllamaEmbedGenerationImpl extends EmbedGeneration {

    public static EmbedGeneration getResponse(HashMap<String, Object> responseMap) throws AIException {
        // Errors are checked with the OpenAI helper, which also accepts "error" as a plain string.
        OpenAIErrorUtil.checkError(responseMap);
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        OllamaEmbedGenerationImpl embedGeneration = new OllamaEmbedGenerationImpl();
        // getJSONArray throws JSONException when "embedding" is absent; the result holds exactly
        // one vector, and model and usage stay null.
        embedGeneration.setEmbeddings(List.of(OpenAIEmbedGenerationImpl.toVector(responseObj.getJSONArray("embedding"))));
        return embedGeneration;
    }
}
