/*
 * Sends text, chat, prompt-chat and token-count requests to a PaLM-style REST endpoint and turns
 * the JSON replies into the library's generation models. Each working operation builds a URL from
 * the configured base URL, a model name and a method suffix, then appends the auth token as the
 * `key` query parameter. A private helper builds the JSON body, and postRequest sends both and
 * returns a response map. That map goes to a response-parser class tagged "google_palm". The
 * `configuration` and `accessToken` fields used throughout are inherited rather than declared
 * here.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.connection.ProxyConnectionUtil;
import com.zoho.platformai.ai.constants.GooglePalmConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIFile;
import com.zoho.platformai.ai.model.AIFineTune;
import com.zoho.platformai.ai.model.AIJob;
import com.zoho.platformai.ai.model.AIJobEvent;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.ImageGeneration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TokenGeneration;
import com.zoho.platformai.ai.responseparser.googlepalm.GooglePalmTextGenerationImpl;
import com.zoho.platformai.ai.responseparser.googlepalm.GooglePalmTokenImpl;
import com.zoho.platformai.ai.stream.StreamResponseHandler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePalmImpl extends GooglePalmBase {

    /**
     * Used only by postRequest, to log one INFO line before each outbound call.
     */
    private static final Logger LOGGER = Logger.getLogger(GooglePalmImpl.class.getName());

    /**
     * Constructor with Configuration,Authorization and StreamResponseHandler supplier
     */
    public GooglePalmImpl(Configuration configuration, Authorization authorization, Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        super(configuration, authorization, streamResponseHandlerSupplier);
    }

    public ResponseList<AIModel> getModels() throws AIException {
        return null;
    }

    public TextGeneration generateTexts(Reading textReading) throws AIException {
        // The URL takes the shape base + "/" + model + ":generateText?key=" + token, so model "m1"
        // and token "T" give base/m1:generateText?key=T. A model on the reading overrides the
        // configured completion model. A null text makes getTextJSONObject throw
        // IllegalStateException before any request, and that exception is not wrapped in
        // AIException.
        HashMap<String, Object> responseMap = postRequest(configuration.getBaseURL() + "/" + (textReading.getModel() != null ? textReading.getModel() : configuration.getCompletionModel()) + ":" + "generateText" + "?" + "key" + "=" + accessToken.getAuthToken(), getTextJSONObject(textReading));
        // The raw response map and the provider tag are handed to the parser, which builds the
        // TextGeneration.
        return GooglePalmTextGenerationImpl.getResponse(responseMap, "google_palm");
    }

    public TextGeneration generateSummarize(Reading reading) throws AIException {
        return null;
    }

    public ImageGeneration generateImages(Reading imageReading) throws AIException {
        return null;
    }

    public TextGeneration generateChats(Reading reading) throws AIException {
        // Uses the generateMessage method with the configured chat model unless the reading names
        // one. The body holds the reading's text as a single message.
        HashMap<String, Object> responseMap = postRequest(configuration.getBaseURL() + "/" + (reading.getModel() != null ? reading.getModel() : configuration.getChatModel()) + ":" + "generateMessage" + "?" + "key" + "=" + accessToken.getAuthToken(), getChatJSONObject(reading));
        return GooglePalmTextGenerationImpl.getResponse(responseMap, "google_palm");
    }

    public TextGeneration verifyKey(ChatReading reading) throws AIException {
        return null;
    }

    public TextGeneration generatePromptChats(ChatReading reading) throws AIException {
        // Same endpoint as generateChats, but the body carries a context and every message from
        // the ChatReading. A null reading fails with NullPointerException while the URL is being
        // built.
        HashMap<String, Object> responseMap = postRequest(configuration.getBaseURL() + "/" + (reading.getModel() != null ? reading.getModel() : configuration.getChatModel()) + ":" + "generateMessage" + "?" + "key" + "=" + accessToken.getAuthToken(), getPromptChatJSONObject(reading));
        return GooglePalmTextGenerationImpl.getResponse(responseMap, "google_palm");
    }

    // Bulk Texts generations
    public TextGeneration generateBatch(Reading textReading) throws AIException {
        return null;
    }

    public TextGeneration generateAnswer(Reading textReading) throws AIException {
        return null;
    }

    public TextGeneration generateInsights(Reading pivotReading) throws AIException {
        return null;
    }

    public TokenGeneration generateTokens(JSONObject genTokenObj) throws AIException {

        // Two separate POSTs go to countMessageTokens on the configured chat model, which cannot
        // be overridden per call. The first counts input_text and the second output_text. If the
        // first request fails, the second is never sent. Both keys must hold strings in
        // genTokenObj, or getString throws JSONException outside any AIException wrapping.
        HashMap<String, Object> inputResponseMap = postRequest(configuration.getBaseURL() + "/" + configuration.getChatModel() + ":" + "countMessageTokens" + "?" + "key" + "=" + accessToken.getAuthToken(), getTokenJSONObject(genTokenObj, "input_text"));
        HashMap<String, Object> outputResponseMap = postRequest(configuration.getBaseURL() + "/" + configuration.getChatModel() + ":" + "countMessageTokens" + "?" + "key" + "=" + accessToken.getAuthToken(), getTokenJSONObject(genTokenObj, "output_text"));

        // The parser combines the input and output counts into one TokenGeneration.
        return GooglePalmTokenImpl.getResponse(inputResponseMap, outputResponseMap, "google_palm");
    }

    public EmbedGeneration generateEmbeddings(Reading embedReading) throws AIException {
        return null;
    }

    public AIFile uploadFile(AIFile file) throws AIException {
        return null;
    }

    public AIJob submitAIJob(AIFineTune aiFineTune) throws AIException {
        return null;
    }

    public AIJobEvent getAIJobEvent(String fineTuneId) throws AIException {
        return null;
    }

    public AIJob getAIJob(String fineTuneid) throws AIException {
        return null;
    }

    public InputStream getFileContent(String fileId) throws AIException {
        return null;
    }

    public AIJob cancelAIJob(String fineTuneid) throws AIException {
        return null;
    }

    public TextGeneration generateEmailActions(Reading reading) throws AIException {
        return null;
    }

    public TextGeneration callWritingAssistant(Reading reading) throws AIException {
        return null;
    }

    public TextGeneration generateNAL(Reading reading) throws AIException {
        return null;
    }
    // Private methods starts from here //

    private JSONObject getChatJSONObject(Reading reading) {

        JSONObject jsonObject = new JSONObject();

        // Only null is rejected, so an empty string is still sent as a prompt.
        if (reading == null || reading.getText() == null) {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }

        String text = reading.getText();
        JSONObject content = new JSONObject();
        // Builds {"prompt":{"messages":[{"content":text}]}}, one message with no author or
        // context.
        content.put("content", text);

        JSONArray messages = new JSONArray().put(content);
        JSONObject messagesObj = new JSONObject().put("messages", messages);
        jsonObject.put("prompt", messagesObj);

        // Each sampling field is written only when the reading sets it, so unset values are absent
        // from the body.
        if (reading.getTemperature() != null) {
            Float temperature = reading.getTemperature();
            jsonObject.put("temperature", temperature);
        }

        if (reading.getTop_p() != null) {
            Float topP = reading.getTop_p();
            jsonObject.put("topP", topP);
        }

        if (reading.getTop_k() != null) {
            // top_k is converted with intValue before being sent.
            Integer topK = reading.getTop_k().intValue();
            jsonObject.put("topK", topK);
        }

        // The candidate count falls back from the configured choices to 1, and a positive
        // variations value overrides both. For example, config null with variations 0 gives 1,
        // while config 2 with variations 3 gives 3. Zero or negative variations are ignored.
        int limit = (configuration.getTextCompletionChoices() != null ? configuration.getTextCompletionChoices() : 1);
        if (reading.getVariations() > 0) {
            limit = reading.getVariations();
        }

        jsonObject.put("candidate_count", limit);

        return jsonObject;
    }

    private JSONObject getTextJSONObject(Reading reading) {

        JSONObject jsonObject = new JSONObject();

        if (reading == null || reading.getText() == null) {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }

        // The text endpoint takes the prompt as {"text": ...} rather than a message list.
        jsonObject.put("prompt", new JSONObject().put("text", reading.getText()));

        if (reading.getTemperature() != null) {
            Float temperature = reading.getTemperature();
            jsonObject.put("temperature", temperature);
        }

        // The configured maximum is used as is, but a value from the reading is capped at
        // GooglePalmConstants.TEXT_MAX_TOKENS. A request above the cap sends the cap, and a
        // smaller value passes unchanged. If both are null, org.json's put with a null value
        // leaves maxOutputTokens out.
        Integer maxTokens = configuration.getTextCompletionMaxTokens();
        if (reading.getMax_tokens() != null) {
            maxTokens = (reading.getMax_tokens() > GooglePalmConstants.TEXT_MAX_TOKENS) ? GooglePalmConstants.TEXT_MAX_TOKENS : reading.getMax_tokens();
        }
        jsonObject.put("maxOutputTokens", maxTokens);

        if (reading.getTop_p() != null) {
            Float topP = reading.getTop_p();
            jsonObject.put("topP", topP);
        }

        if (reading.getTop_k() != null) {
            Integer topK = reading.getTop_k().intValue();
            jsonObject.put("topK", topK);
        }

        // Same candidate-count rule as getChatJSONObject: the configured choices or 1, overridden
        // by positive variations.
        int limit = (configuration.getTextCompletionChoices() != null ? configuration.getTextCompletionChoices() : 1);
        if (reading.getVariations() > 0) {
            limit = reading.getVariations();
        }

        jsonObject.put("candidate_count", limit);

        return jsonObject;
    }

    /**
     * Any exception raised while configuring or performing the connection, including timeouts,
     * reaches the caller wrapped in AIException.
     */
    private HashMap<String, Object> postRequest(String urlStr, JSONObject jsonObject) throws AIException {

        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setUrl(urlStr);
            proxyConnectionUtil.setRequestMethod("POST");
            String body = jsonObject.toString();
            HashMap<String, String> requestHeader = new HashMap<String, String>();
            requestHeader.put("accept", "application/json");
            requestHeader.put("Content-Type", "application/json");
            // Content-Length counts the bytes of the body in the platform default charset, not its
            // characters, so non-ASCII text yields a larger number.
            requestHeader.put("Content-Length", ("" + body.getBytes().length));
            proxyConnectionUtil.setRequestProperty(requestHeader);
            // Connection and read timeouts both come from the shared configuration, so every
            // operation in this class uses the same limits.
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            proxyConnectionUtil.setDoOutput(true);
            proxyConnectionUtil.setContent(body);
            LOGGER.log(Level.INFO, "Calling Google PaLm API");
            // The map returned by the connection utility is passed through untouched; its keys are
            // interpreted by the parser classes.
            HashMap<String, Object> responseMap = proxyConnectionUtil.getInputStreamString();
            return responseMap;
        } catch (Exception ex) {
            throw new AIException(ex);
        }
    }

    /**
     * The type picks which field of genTokenObj becomes the single message. Any type other than
     * "input_text" or "output_text" leaves an empty message object.
     */
    private JSONObject getTokenJSONObject(JSONObject genTokenObj, String type) {
        JSONObject tokenObject = new JSONObject();

        JSONObject content = new JSONObject();
        if (type.equals("input_text")) {
            content.put("content", genTokenObj.getString("input_text"));
        } else if (type.equals("output_text")) {
            content.put("content", genTokenObj.getString("output_text"));
        }

        JSONArray messages = new JSONArray().put(content);
        JSONObject messagesObj = new JSONObject().put("messages", messages);
        tokenObject.put("prompt", messagesObj);

        return tokenObject;
    }

    private JSONObject getPromptChatJSONObject(ChatReading reading) {

        JSONObject plamBody = new JSONObject();

        JSONObject prompt = new JSONObject();
        // A null context is dropped by org.json's put, so the prompt then carries only messages.
        prompt.put("context", reading.getContext());
        JSONArray messages = new JSONArray();

        String[] content = reading.getContent();

        // Each content string becomes one message, in array order. A null content array fails here
        // with NullPointerException.
        for (int i = 0; i < reading.getContent().length; i++) {
            JSONObject message = new JSONObject();
            message.put("content", content[i]);
            messages.put(message);
        }

        prompt.put("messages", messages);
        plamBody.put("prompt", prompt);

        // Same optional sampling fields and candidate-count rule as getChatJSONObject. No
        // maxOutputTokens is sent for prompt chats.
        if (reading.getTop_p() != null) {
            Float topP = reading.getTop_p();
            plamBody.put("topP", topP);
        }

        if (reading.getTop_k() != null) {
            Integer topK = reading.getTop_k().intValue();
            plamBody.put("topK", topK);
        }

        int limit = (configuration.getTextCompletionChoices() != null ? configuration.getTextCompletionChoices() : 1);
        if (reading.getVariations() > 0) {
            limit = reading.getVariations();
        }

        plamBody.put("candidate_count", limit);

        if (reading.getTemperature() != null) {
            Float temperature = reading.getTemperature();
            plamBody.put("temperature", temperature);
        }

        return plamBody;
    }
}
