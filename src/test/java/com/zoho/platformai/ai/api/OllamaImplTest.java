/*
 * Exercises OllamaImpl chat calls and OllamaUtil embeddings against one local model server that
 * lives for the whole class and serves a chat model and an embedding model. The streamed test ties
 * masking to streaming: a PIIHandler masks the prompt, and the stream handler returns that same
 * handler so the chunks come back unmasked. The other tests cover a tool-call answer, the
 * max_tokens cut, and the length, norm and input handling of an embedding vector.
 */
package com.zoho.platformai.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.model.FunctionImpl;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.ToolImpl;
import com.zoho.platformai.ai.pii.PIIResponseHandler;
import com.zoho.platformai.ai.stream.StreamResponseHandler;
import com.zoho.platformai.pii.PIIHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import modelserver.ModelServerStandIn;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OllamaImplTest {

    private static final String BASE_URL = "http://127.0.0.1:18410";
    /**
     * Shared by all tests; it is started once before them and stopped once after, so no test may
     * stop it itself.
     */
    private static HttpServer server;

    @BeforeAll
    static void startModelServer() throws Exception {
        server = ModelServerStandIn.start(18410, Set.of("llama3.2", "nomic-embed-text"));
    }

    @AfterAll
    static void stopModelServer() {
        server.stop(0);
    }

    /**
     * Builds a fresh Configuration on each call, so one test's settings cannot leak into another.
     */
    private static Configuration configuration() {
        Configuration configuration = new Configuration();
        configuration.setBaseURL(BASE_URL);
        configuration.setReadTimeout(10000);
        return configuration;
    }

    @Test
    void streamedChatWithMaskedPromptIsUnmaskedChunkByChunk() throws Exception {
        PIIHandler piiHandler = new PIIHandler();
        List<String> chunks = new ArrayList<>();
        // Collects only events that carry a data object, taking the content of the first result of
        // each as one chunk.
        StreamResponseHandler handler = new StreamResponseHandler() {
            public void setServerSentEventHeaders() {
            }

            public void writeServerSentEvents(JSONObject data) {
                if (data.has("data")) {
                    chunks.add(data.getJSONObject("data").getJSONArray("results").getJSONObject(0).getString("content"));
                }
            }

            public void closeServerSentEvents() {
            }

            // Returning the handler that did the masking is what the test relies on to get the
            // streamed answer unmasked.
            public PIIResponseHandler getPIIHandler() {
                return piiHandler;
            }
        };
        Reading reading = new Reading();
        reading.setModel("llama3.2");
        reading.setStream(true);
        reading.setText(piiHandler.maskPII("Reply to anna@example.com about card 4111 1111 1111 1111"));
        // Guards the premise: the prompt sent to the model must not contain the raw address.
        assertFalse(reading.getText().contains("anna@example.com"));
        TextGeneration answer = new OllamaImpl(configuration(), new Authorization(null), () -> handler).generateChats(reading);
        String expected = "You said: Reply to anna@example.com about card 4111 1111 1111 1111";
        assertTrue(answer.isStream());
        // More than one chunk shows the answer really arrived in pieces, and the chunks joined in
        // order must equal the whole unmasked text.
        assertTrue(chunks.size() > 1);
        assertEquals(expected, String.join("", chunks));
        assertEquals(expected, answer.getData().get(0).getData());
        assertEquals(10, answer.getUsage().getPrompt_tokens());
    }

    @Test
    void unstreamedChatGivesTheToolCallOrAnAnswerCutAtMaxTokens() throws Exception {
        FunctionImpl function = new FunctionImpl();
        function.setName("get_weather");
        function.setParameters(new JSONObject("{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"},\"days\":{\"type\":\"integer\"}}}"));
        ToolImpl tool = new ToolImpl();
        tool.setType("function");
        tool.setFunction(function);
        Reading reading = new Reading();
        reading.setModel("llama3.2");
        reading.setStream(true);
        reading.setTools(List.of(tool));
        reading.setText("What is the weather in Paris for 3 days?");
        TextGeneration answer = new OllamaImpl(configuration(), new Authorization("key"), () -> null).generateChats(reading);
        // Streaming was requested, yet with tools present the answer is expected unstreamed and
        // carrying the tool call.
        assertFalse(answer.isStream());
        assertEquals("get_weather", answer.getData().get(0).getTool_calls().get(0).getFunction().getName());
        // similar compares the JSON objects regardless of key order, so the arguments string is
        // parsed first; the city and the day count 3 both come from the prompt.
        assertEquals(new JSONObject().put("city", "Paris").put("days", 3).similar(new JSONObject(answer.getData().get(0).getTool_calls().get(0).getFunction().getArguments())), true);
        // without tools, the caller's max_tokens cuts the answer
        reading.setTools(null);
        reading.setStream(false);
        // Four tokens are expected to cut the echoed reply right after 'What', the first word of
        // the prompt.
        reading.setMax_tokens(4);
        answer = new OllamaImpl(configuration(), new Authorization("key"), () -> null).generateChats(reading);
        assertEquals("You said: What", answer.getData().get(0).getData());
    }

    @Test
    void embeddingsOfATextAreOneNormalisedVector() throws Exception {
        CallConfiguration callConfiguration = new CallConfiguration();
        callConfiguration.setUrl(BASE_URL + "/api/embeddings");
        Reading reading = new Reading();
        reading.setModel("nomic-embed-text");
        // The text is a JSON array string; only the vector of its first entry is read, and the
        // second entry must not change it.
        reading.setText("[\"the quick brown fox\", \"ignored\"]");
        List<Double> vector = OllamaUtil.generateEmbeddings(reading, callConfiguration).getEmbeddings().get(0);
        assertEquals(64, vector.size());
        // A unit vector: its squared components must sum to 1 within 1e-9.
        assertEquals(1.0, vector.stream().mapToDouble(x -> x * x).sum(), 1e-9);
        reading.setText("the quick brown fox");
        // The same sentence sent as plain text must give exactly the vector of the array's first
        // entry.
        assertEquals(vector, OllamaUtil.generateEmbeddings(reading, callConfiguration).getEmbeddings().get(0));
    }
}
