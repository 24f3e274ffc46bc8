package com.zoho.platformai.ai.responseparser.ollama;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.responseparser.openai.OpenAIErrorUtil;
import com.zoho.platformai.ai.responseparser.openai.OpenAINewTextGenerationImpl;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses an Ollama /api/chat answer. Its message, done_reason and token counts are put in chat
 * completion form, and its NDJSON stream lines become the same chunk events, so the OpenAI parser
 * builds the text generation for both.
 */
public class OllamaTextGenrationImpl {

    private static final Logger LOGGER = Logger.getLogger(OllamaTextGenrationImpl.class.getName());

    public static TextGeneration getResponse(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
        OpenAIErrorUtil.checkError(responseMap);
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        if (responseObj.optBoolean("stream")) {
            return OpenAINewTextGenerationImpl.getResponse(responseObj);
        }
        JSONObject message = responseObj.optJSONObject("message", new JSONObject());
        JSONArray toolCalls = message.optJSONArray("tool_calls");
        for (int i = 0; toolCalls != null && i < toolCalls.length(); i++) {
            // Ollama sends the arguments as an object, OpenAI as JSON text.
            JSONObject function = toolCalls.getJSONObject(i).put("type", "function").getJSONObject("function");
            function.put("arguments", String.valueOf(function.opt("arguments")));
        }
        JSONObject choice = new JSONObject().put("index", 0).put("message", message).put("finish_reason", responseObj.optString("done_reason", null));
        JSONObject chatResponse = new JSONObject().put("model", responseObj.optString("model", null)).put("choices", new JSONArray().put(choice))
                .put("usage", OpenAINewTextGenerationImpl.usage(responseObj.optInt("prompt_eval_count"), responseObj.optInt("eval_count")));
        return OpenAINewTextGenerationImpl.getResponse(chatResponse);
    }

    /**
     * Turns NDJSON stream lines into chunk events; the last line (done) carries the finish reason
     * and token counts.
     */
    public static JSONArray processStreamChunk(JSONArray lines) {
        JSONArray events = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            try {
                JSONObject chunk = new JSONObject(lines.optString(i));
                String content = chunk.optJSONObject("message", new JSONObject()).optString("content", null);
                boolean done = chunk.optBoolean("done");
                events.put(OpenAINewTextGenerationImpl.streamEvent(content, done ? chunk.optString("done_reason", null) : null, chunk.optString("model", null),
                        done ? OpenAINewTextGenerationImpl.usage(chunk.optInt("prompt_eval_count"), chunk.optInt("eval_count")) : null));
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE, "Not a valid stream chunk :: {0}", lines.optString(i));
            }
        }
        return events;
    }
}
