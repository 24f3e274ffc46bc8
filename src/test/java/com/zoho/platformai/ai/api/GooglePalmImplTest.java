/*
 * Runs GooglePalmImpl.generateTexts against a local model server on a fixed port that serves one
 * completion model. It checks that max_tokens cuts the echoed reply, that the finish reason
 * becomes the max-tokens label, and that token usage is reported.
 */
package com.zoho.platformai.ai.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.TextGeneration;

import java.util.Set;

import modelserver.ModelServerStandIn;

import org.junit.jupiter.api.Test;

class GooglePalmImplTest {

    @Test
    void generateTextIsCutAtTheMaximumTokens() throws Exception {
        // The server is stopped in the finally block, so the fixed port is freed even when an
        // assertion fails.
        HttpServer server = ModelServerStandIn.start(18412, Set.of("text-bison-001"));
        try {
            Configuration configuration = new Configuration();
            configuration.setBaseURL("http://127.0.0.1:18412/v1beta2/models");
            configuration.setCompletionModel("text-bison-001");
            configuration.setReadTimeout(10000);
            Reading reading = new Reading();
            reading.setText("Write a poem about the sea");
            reading.setMax_tokens(4);
            TextGeneration answer = new GooglePalmImpl(configuration, new Authorization("key"), null).generateTexts(reading);
            // With max_tokens 4, the echoed reply is expected to end after the first word of the
            // prompt, 'Write'.
            assertEquals("You said: Write", answer.getData().get(0).getData());
            assertEquals(PlatformAIConstants.FinishReason.MAXTOKENS.getLabel(), answer.getData().get(0).getFinish_reason());
            assertEquals(10, answer.getUsage().getTotal_tokens());
        } finally {
            server.stop(0);
        }
    }
}
