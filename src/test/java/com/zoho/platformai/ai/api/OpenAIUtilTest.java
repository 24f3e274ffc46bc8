/*
 * Drives OpenAIUtil's chat, streaming responses-style chat and embedding calls against a local
 * model server started once for the class, serving one chat model and one embedding model. Each
 * call gets its own CallConfiguration from call(), which sets the URL, bearer header, read timeout
 * and an optional stream handler. chat() builds a one-turn user conversation. A request naming a
 * model the server does not serve covers the error path.
 */
package com.zoho.platformai.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.pii.PIIResponseHandler;
import com.zoho.platformai.ai.stream.StreamResponseHandler;

import java.util.List;
import java.util.Set;

import modelserver.ModelServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OpenAIUtilTest {

    private static final String BASE_URL = "http://127.0.0.1:18411/v1";
    private static HttpServer server;

    @BeforeAll
    static void startModelServer() throws Exception {
        server = ModelServerStandIn.start(18411, Set.of("gpt-4o-mini", "text-embedding-3-small"));
    }

    @AfterAll
    static void stopModelServer() {
        server.stop(0);
    }

    private static CallConfiguration call(String path, StreamResponseHandler handler) {
        CallConfiguration callConfiguration = new CallConfiguration();
        callConfiguration.setUrl(BASE_URL + path);
        callConfiguration.getRequestHeaders().put("Authorization", "Bearer sk-test");
        callConfiguration.setReadTimeout(10000);
        // A null handler gives a null supplier rather than a supplier that returns null.
        callConfiguration.setStreamResponseHandlerSupplier(handler == null ? null : () -> handler);
        return callConfiguration;
    }

    private static ChatReading chat(String model, String question) {
        ChatReading reading = new ChatReading();
        reading.setModel(model);
        reading.setContext("Answer briefly.");
        // Roles and content are parallel arrays; index 0 of each forms the single user turn.
        reading.setRoles(new String[]{"user"});
        reading.setContent(new String[]{question});
        return reading;
    }

    @Test
    void chatIsAnsweredWithUsageAndStopsAtTheStopSequence() throws Exception {
        ChatReading reading = chat("gpt-4o-mini", "Name the capital of France. Then stop.");
        reading.setMax_tokens(50);
        // The reply echoes the question, so the stop sequence ' Then' cuts 'You said: Name the
        // capital of France. Then stop.' just before ' Then'.
        reading.setStopSequences(List.of(" Then"));
        TextGeneration answer = OpenAIUtil.generateChats(reading, call("/chat/completions", null));
        assertEquals("You said: Name the capital of France.", answer.getData().get(0).getContent());
        assertEquals("stop", answer.getData().get(0).getFinish_reason());
        // Usage must add up: prompt tokens plus completion tokens equal the total.
        assertEquals(answer.getUsage().getPrompt_tokens() + answer.getUsage().getCompletion_tokens(), answer.getUsage().getTotal_tokens());
    }

    @Test
    void responsesApiStreamIsWrittenToTheHandlerAndJoined() throws Exception {
        JSONArray events = new JSONArray();
        StreamResponseHandler handler = new StreamResponseHandler() {
            public void setServerSentEventHeaders() {
            }

            public void writeServerSentEvents(JSONObject data) {
                // Records every written event, so the test can count them and read the last one.
                events.put(data);
            }

            public void closeServerSentEvents() {
            }

            public PIIResponseHandler getPIIHandler() {
                return null;
            }
        };
        ChatReading reading = chat("gpt-4o-mini", "Is it raining in Oslo?");
        reading.setStream(true);
        TextGeneration answer = OpenAIUtil.generateResponsesChats(reading, call("/responses", handler));
        assertTrue(answer.isStream());
        assertEquals("You said: Is it raining in Oslo?", answer.getData().get(0).getContent());
        // More than two events means the answer came in several writes; the last one must carry
        // metadata.usage with the same total as the joined answer.
        assertTrue(events.length() > 2);
        assertEquals(answer.getUsage().getTotal_tokens(), events.getJSONObject(events.length() - 1).getJSONObject("metadata").getJSONObject("usage").getInt("total_tokens"));
    }

    @Test
    void embeddingsAreOneVectorPerInput() throws Exception {
        Reading reading = new Reading();
        reading.setModel("text-embedding-3-small");
        // The dimension of 16 is expected to set the length of every returned vector.
        reading.setDimensions(16);
        reading.setText("[\"red apple\", \"apple red\", \"blue sky\"]");
        EmbedGeneration embeddings = OpenAIUtil.generateEmbeddings(reading, call("/embeddings", null));
        assertEquals(3, embeddings.getEmbeddings().size());
        assertEquals(16, embeddings.getEmbeddings().get(2).size());
        // The first two inputs hold the same words in a different order and are expected to get
        // equal vectors.
        assertEquals(embeddings.getEmbeddings().get(0), embeddings.getEmbeddings().get(1));
    }

    @Test
    void unknownModelIsAnAIAPIExceptionWithTheStatus() {
        // The model gpt-9 is not among the served models, so the server answers 404 and the call
        // must throw with that status and the body's error object.
        AIAPIException error = assertThrows(AIAPIException.class, () -> OpenAIUtil.generateChats(chat("gpt-9", "Hi"), call("/chat/completions", null)));
        assertEquals(404, error.getApiStatusCode());
        assertEquals("model_not_found", ((JSONObject) error.getError()).getString("code"));
    }
}
