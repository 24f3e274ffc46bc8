/*
 * Sends one chat question to a model server with streaming on, masking personal data first with a
 * PIIHandler. The stream printer returns that same handler from getPIIHandler, so the handler that
 * masked the question is the one available for each streamed chunk. The base URL comes from a
 * properties file; the question is the arguments joined with spaces, or a built-in sample when
 * there are none.
 */
import com.zoho.platformai.ai.api.OllamaImpl;
import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.pii.PIIResponseHandler;
import com.zoho.platformai.ai.stream.StreamResponseHandler;
import com.zoho.platformai.pii.PIIHandler;

import java.io.FileInputStream;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Asks the model server a chat question through OllamaImpl, streamed. The personal data in the
 * question is masked before it is sent, and put back in each streamed chunk of the answer.
 */
public class PlatformAIExample {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("resources/properties/platformai.properties")) {
            settings.load(in);
        }
        String question = args.length > 0 ? String.join(" ", args)
                : "Please confirm my e-mail anna@example.com and my card 4111 1111 1111 1111 for the order.";

        PIIHandler piiHandler = new PIIHandler();
        StreamResponseHandler printer = new StreamResponseHandler() {
            public void setServerSentEventHeaders() {
                System.out.print("Answer (streamed): ");
            }

            public void writeServerSentEvents(JSONObject event) {
                // An event without data prints nothing; otherwise the chunk is the first result's
                // content, and each is followed by a bar so the chunk boundaries show.
                String chunk = event.has("data") ? event.getJSONObject("data").getJSONArray("results").getJSONObject(0).getString("content") : "";
                if (!chunk.isEmpty()) {
                    System.out.print(chunk + "|");
                }
            }

            public void closeServerSentEvents() {
                System.out.println();
            }

            public PIIResponseHandler getPIIHandler() {
                return piiHandler;
            }
        };

        Configuration configuration = new Configuration();
        configuration.setBaseURL(settings.getProperty("platformai.baseURL"));
        configuration.setConnectionTimeout(5000);
        configuration.setReadTimeout(30000);
        Reading reading = new Reading();
        reading.setModel("llama3.2");
        reading.setStream(true);
        // Only the masked text is set on the reading; the original question is printed locally but
        // never put into the request.
        reading.setText(piiHandler.maskPII(question));
        System.out.println("Question:      " + question);
        System.out.println("Sent (masked): " + reading.getText());

        // The supplier hands the printer to the call; generateChats returns the whole answer once
        // the stream ends, and its first result and usage are printed below.
        TextGeneration answer = new OllamaImpl(configuration, new Authorization(null), () -> printer).generateChats(reading);
        System.out.println("Answer:        " + answer.getData().get(0).getData());
        System.out.println("Model " + answer.getModel() + ", tokens: prompt " + answer.getUsage().getPrompt_tokens()
                + ", answer " + answer.getUsage().getCompletion_tokens() + ", finish " + answer.getData().get(0).getFinish_reason());
    }
}
