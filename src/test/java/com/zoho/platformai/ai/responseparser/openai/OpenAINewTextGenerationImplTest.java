/*
 * Checks OpenAINewTextGenerationImpl on hand-built replies, with no server. A plain chat
 * completion and a streamed reply both go through getResponse. For the streamed case,
 * processStreamChunk first turns raw event lines into events, which are then wrapped as a stream
 * body. Error statuses, including one whose body is not JSON, are expected to surface as
 * AIAPIException.
 */
package com.zoho.platformai.ai.responseparser.openai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class OpenAINewTextGenerationImplTest {

    /**
     * The status goes under responseCode and the body, as text, under response.
     */
    private static HashMap<String, Object> answer(int status, Object body) {
        HashMap<String, Object> responseMap = new HashMap<>();
        responseMap.put("responseCode", status);
        responseMap.put("response", body.toString());
        return responseMap;
    }

    @Test
    void chatCompletionBecomesTextWithUsageAndToolCall() throws Exception {
        JSONObject body = new JSONObject().put("id", "chatcmpl-1").put("object", "chat.completion").put("model", "gpt-4o-mini")
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("finish_reason", "tool_calls")
                        .put("message", new JSONObject().put("role", "assistant").put("content", "Checking the weather.")
                                .put("tool_calls", new JSONArray().put(new JSONObject().put("id", "call_1").put("type", "function")
                                        .put("function", new JSONObject().put("name", "get_weather").put("arguments", "{\"city\":\"Paris\"}")))))))
                .put("usage", new JSONObject().put("prompt_tokens", 12).put("completion_tokens", 5).put("total_tokens", 17));
        TextGeneration generation = OpenAINewTextGenerationImpl.getResponse(answer(200, body), "openai");
        Text text = generation.getData().get(0);
        assertEquals("Checking the weather.", text.getData());
        // A tool-call reply keeps both the message content and the call, and the arguments stay a
        // raw JSON string.
        assertEquals("tool_calls", text.getFinish_reason());
        assertEquals("get_weather", text.getTool_calls().get(0).getFunction().getName());
        assertEquals("{\"city\":\"Paris\"}", text.getTool_calls().get(0).getFunction().getArguments());
        assertEquals("gpt-4o-mini", generation.getModel());
        assertEquals(17, generation.getUsage().getTotal_tokens());
    }

    @Test
    void streamLinesAreJoinedIntoOneAnswer() throws Exception {
        // Three data lines plus the [DONE] marker. The content arrives as 'Hel' then 'lo', the
        // finish reason comes with the second line, and usage comes alone in the third with empty
        // choices.
        JSONArray lines = new JSONArray()
                .put("data: {\"model\":\"m\",\"choices\":[{\"index\":0,\"delta\":{\"role\":\"assistant\",\"content\":\"Hel\"}}]}")
                .put("data: {\"model\":\"m\",\"choices\":[{\"index\":0,\"delta\":{\"content\":\"lo\"},\"finish_reason\":\"stop\"}]}")
                .put("data: {\"model\":\"m\",\"choices\":[],\"usage\":{\"prompt_tokens\":3,\"completion_tokens\":2,\"total_tokens\":5}}")
                .put("data: [DONE]");
        JSONArray events = OpenAINewTextGenerationImpl.processStreamChunk(lines);
        // Four lines in, three events out: the [DONE] line is expected to be dropped.
        assertEquals(3, events.length());
        // Streamed events are passed back as a body with stream set to true and the events under
        // data.
        TextGeneration generation = OpenAINewTextGenerationImpl.getResponse(answer(200, new JSONObject().put("stream", true).put("data", events)), "openai");
        // The deltas are joined in order: 'Hel' + 'lo' gives 'Hello'.
        assertEquals("Hello", generation.getData().get(0).getContent());
        assertEquals("stop", generation.getData().get(0).getFinish_reason());
        assertEquals(5, generation.getUsage().getTotal_tokens());
    }

    @Test
    void errorAnswersBecomeAIAPIExceptions() {
        AIAPIException error = assertThrows(AIAPIException.class, () -> OpenAINewTextGenerationImpl.getResponse(
                answer(429, new JSONObject().put("error", new JSONObject().put("message", "Rate limit reached").put("type", "requests"))), "openai"));
        assertEquals(429, error.getApiStatusCode());
        // A 500 with an empty JSON object as body still keeps its status.
        assertEquals(500, assertThrows(AIAPIException.class, () -> OpenAINewTextGenerationImpl.getResponse(answer(500, "{}"), "openai")).getApiStatusCode());
        // A body that is not JSON is checked through getCode rather than through the status.
        assertEquals(110002, assertThrows(AIAPIException.class, () -> OpenAINewTextGenerationImpl.getResponse(answer(502, "<html>Bad gateway</html>"), "openai")).getCode());
    }
}
