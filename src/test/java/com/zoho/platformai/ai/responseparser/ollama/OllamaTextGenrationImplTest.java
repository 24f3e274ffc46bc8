/*
 * Feeds OllamaTextGenrationImpl.getResponse a hand-built chat reply, with no server involved. It
 * checks that the text, role, finish reason, model and token usage are carried over into the
 * TextGeneration.
 */
package com.zoho.platformai.ai.responseparser.ollama;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.platformai.ai.model.TextGeneration;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class OllamaTextGenrationImplTest {

    /**
     * Builds the map that getResponse reads: the HTTP status under responseCode and the body, as
     * text, under response.
     */
    private static HashMap<String, Object> answer(int status, Object body) {
        HashMap<String, Object> responseMap = new HashMap<>();
        responseMap.put("responseCode", status);
        responseMap.put("response", body.toString());
        return responseMap;
    }

    @Test
    void chatAnswerBecomesTextWithUsage() throws Exception {
        JSONObject body = new JSONObject().put("model", "llama3.2").put("created_at", "2026-01-01T00:00:00Z")
                .put("message", new JSONObject().put("role", "assistant").put("content", "Paris is the capital of France."))
                .put("done", true).put("done_reason", "stop").put("prompt_eval_count", 26).put("eval_count", 8);
        TextGeneration generation = OllamaTextGenrationImpl.getResponse(answer(200, body), "ollama");
        assertEquals("Paris is the capital of France.", generation.getData().get(0).getData());
        assertEquals("assistant", generation.getData().get(0).getRole());
        assertEquals("stop", generation.getData().get(0).getFinish_reason());
        assertEquals("llama3.2", generation.getModel());
        assertEquals(26, generation.getUsage().getPrompt_tokens());
        assertEquals(8, generation.getUsage().getCompletion_tokens());
        // The total is the sum of the two counts: prompt_eval_count 26 + eval_count 8 = 34.
        assertEquals(34, generation.getUsage().getTotal_tokens());
    }
}
