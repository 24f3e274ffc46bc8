/*
 * Sends chat requests to an Ollama server's /api/chat endpoint and turns the reply into a
 * TextGeneration. generateChats builds the JSON body with getChatJSONObject and sends it with
 * postRequest, which goes through ProxyConnectionUtil. getChatJSONObject starts from the sampling
 * fields that getTextJSONObject gathers from the reading and configuration, then adds messages,
 * tools, tool choice, stop sequences and format. The stream response parser held in OllamaBase is
 * state shared by these steps. getTextJSONObject sets it for a streaming reading,
 * getChatJSONObject clears it when tools are present, and postRequest attaches streaming only
 * while it is still set, so the body must be built before the request is sent.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.connection.ProxyConnectionUtil;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIFile;
import com.zoho.platformai.ai.model.AIFineTune;
import com.zoho.platformai.ai.model.AIJob;
import com.zoho.platformai.ai.model.AIJobEvent;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.Function;
import com.zoho.platformai.ai.model.ImageGeneration;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TokenGeneration;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.model.ToolChoice;
import com.zoho.platformai.ai.responseparser.ollama.OllamaTextGenrationImpl;
import com.zoho.platformai.ai.stream.StreamResponseHandler;
import com.zoho.platformai.common.util.CommonUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuration, accessToken, organizationId, the stream handler supplier and the stream parser
 * all come from OllamaBase, and the methods here read them directly or through its getters.
 */
public class OllamaImpl extends OllamaBase {

    private static final Logger LOGGER = Logger.getLogger(OllamaImpl.class.getName());

    private static final String BEARER = "Bearer";

    /**
     * The supplier may be null. Then getTextJSONObject always writes stream false and postRequest
     * never attaches a stream handler, so every reply is read whole.
     */
    public OllamaImpl(Configuration configuration, Authorization accessToken, Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        super(configuration, accessToken, streamResponseHandlerSupplier);
    }

    @Override
    public ResponseList<AIModel> getModels() throws AIException {
        return null;
    }

    @Override
    public TextGeneration generateTexts(Reading reading) throws AIException {
        return null;
    }

    @Override
    public TextGeneration generateSummarize(Reading reading) throws AIException {
        return null;
    }
    
    @Override
    public ImageGeneration generateImages(Reading reading) throws AIException {
        return null;
    }
    
    /**
     * The body is built as an argument, so the stream parser has already been set or cleared when
     * postRequest checks it. The flag passed is reading.isStream(), not the stream value written
     * into the body, and the response map is parsed with the "ollama" tag.
     */
    @Override    
    public TextGeneration generateChats(Reading reading) throws AIException {
        HashMap<String, Object> responseMap = postRequest(configuration.getBaseURL()+"/api/chat", getChatJSONObject(reading), reading.isStream());
        return OllamaTextGenrationImpl.getResponse(responseMap, "ollama");
    }

    @Override
    public TextGeneration verifyKey(ChatReading reading) throws AIException {
        return null;
    }

    @Override
    public TextGeneration generatePromptChats(ChatReading reading) throws AIException {
        return null;
    }

    @Override
    public TextGeneration generateBatch(Reading reading) throws AIException {
        return null;
    }


    @Override
    public TextGeneration generateAnswer(Reading reading) throws AIException {
        return null;
    }

    @Override
    public TextGeneration generateInsights(Reading reading) throws AIException {
        return null;
    }
    
    @Override    
    public TokenGeneration generateTokens(JSONObject genTokenObj) throws AIException {
        return null;
    }
    
    @Override    
    public EmbedGeneration generateEmbeddings(Reading reading) throws AIException {
        return null;
    }
    
    @Override     
    public AIFile uploadFile(AIFile aiFile) throws AIException {
        return null;
    }

    @Override
    public AIJob submitAIJob(AIFineTune fineTune) throws AIException {
        return null;
    }
    
    @Override    
    public AIJob getAIJob(String FineTuningId) throws AIException {
        return null;
    }

    @Override
    public InputStream getFileContent(String fileId) throws AIException {
        return null;
    }

    @Override
    public AIJobEvent getAIJobEvent(String FineTuningId) throws AIException {
        return null;
    }

    @Override
    public AIJob cancelAIJob(String FineTuningId) throws AIException {
        return null;
    }
    
    @Override    
    public TextGeneration generateEmailActions(Reading reading) throws AIException {
        return null;
    }
    
    @Override    
    public TextGeneration callWritingAssistant(Reading reading) throws AIException {
        return null;
    }
    
    @Override    
    public TextGeneration generateNAL(Reading reading) throws AIException {
        return null;
    }
    
    private HashMap<String, Object> getRequest(String url) throws AIException {
        try {
            
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setHttpConfiguration(configuration);
            proxyConnectionUtil.setUrl(url);

            HashMap<String, String> requestHeader = new HashMap<>();
            requestHeader.put("Authorization", "Bearer " + accessToken.getAuthToken());
            if (organizationId != null) {
                requestHeader.put(BEARER, organizationId);
            }
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            LOGGER.log(Level.INFO, "Calling Open AI API: {0} Get Method", url);
            HashMap<String, Object> responseMap = proxyConnectionUtil.getInputStreamString();
            return responseMap;
        } catch (Exception ex) {
            throw new AIException(ex);
        }
    }
    
    private InputStream getRequestAsStream(String url) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setUrl(url);

            HashMap<String, String> requestHeader = new HashMap<>();
            requestHeader.put("Authorization", "Bearer " + accessToken.getAuthToken());
            if (organizationId != null) {
                requestHeader.put(BEARER, organizationId);
            }
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            LOGGER.log(Level.INFO, "Calling Open AI API: {0} Get Method", url);
            return proxyConnectionUtil.getInputStreamAsStream();
        } catch (Exception ex) {
            throw new AIException(ex);
        }
    }
    
    private HashMap<String, Object> multiPartRequest(String url, AIFile aiFile, HashMap<String, String> params) throws AIException {
        ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
        proxyConnectionUtil.setUrl(url);
        proxyConnectionUtil.setRequestMethod("POST");
        proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
        proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
        proxyConnectionUtil.setDoOutput(true);
        HashMap<String, String> formData = new HashMap<>();
        formData.put("authHeader", "Bearer " + accessToken.getAuthToken());

        try (FileInputStream fis = new FileInputStream(aiFile.getFile())) {
            HashMap<String, Object> responseMap = proxyConnectionUtil.multipartFormRequest(fis, aiFile.getSize(), params, formData, aiFile.getName());
            LOGGER.log(Level.SEVERE, "\n\n\n\n\n\nPAIFile upload response\n\n{0}\n\n\n\n\n", responseMap.toString());
            return responseMap;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Some exception has occurred :: ", ex);
            throw new AIException(ex);
        }
    }

    /**
     * Posts the JSON body using the HTTP settings from configuration and returns the map that
     * ProxyConnectionUtil builds from the reply. Any exception along the way, checked or
     * unchecked, is rethrown wrapped in AIException, so callers see only that type.
     */
    private HashMap<String, Object> postRequest(String url, JSONObject jsonObject, boolean stream) throws AIException {
        try {
            ProxyConnectionUtil proxyConnectionUtil = new ProxyConnectionUtil();
            proxyConnectionUtil.setHttpConfiguration(configuration);
            proxyConnectionUtil.setUrl(url);
            proxyConnectionUtil.setRequestMethod("POST");
            String body = jsonObject.toString();
            HashMap<String, String> requestHeader = new HashMap<>();
            // Authorization is added only when CommonUtil.isValid accepts the token, so a request
            // can go out with no credentials header at all.
            if(CommonUtil.isValid(accessToken)){
                requestHeader.put("Authorization", "Bearer " + accessToken.getAuthToken());
            }
            if (organizationId != null) {
                requestHeader.put(BEARER, organizationId);
            }
            requestHeader.put("Content-Type", "application/json");
            // Content-Length counts the bytes of the body in the platform default charset, not its
            // characters. Under UTF-8, a body holding é is one byte longer than its character
            // count.
            requestHeader.put("Content-Length", "" + body.getBytes().length);
            proxyConnectionUtil.setRequestProperty(requestHeader);
            proxyConnectionUtil.setTimeOut(configuration.getConnectionTimeout());
            proxyConnectionUtil.setReadTimeOut(configuration.getReadTimeout());
            proxyConnectionUtil.setDoOutput(true);
            proxyConnectionUtil.setContent(body);
                        
            // Streaming needs all three: the caller's flag, a handler supplier, and a parser set
            // while the body was built. If any one is missing, the reply is read whole through
            // getInputStreamString.
            if(stream && getStreamResponseHandlerSupplier() != null && getStreamResponseParserFn() != null){
                proxyConnectionUtil.setStreamResponseHandlerSupplier(streamResponseHandlerSupplier);
                proxyConnectionUtil.setStreamResponseParserFn(streamResponseParserFn);
            }
            LOGGER.log(Level.INFO, "Calling Open AI API: {0} Post Method", url);
            HashMap<String, Object> responseMap = proxyConnectionUtil.getInputStreamString();
            return responseMap;
        } catch (Exception ex) {
            throw new AIException(ex);
        }
    }
    
    
    /**
     * Builds the chat body on top of getTextJSONObject's fields, swapping its prompt for a
     * messages array and adding tools, tool choice, stop sequences and format.
     */
    private JSONObject getChatJSONObject(Reading reading) {
        JSONObject jsonObject = getTextJSONObject(reading);
        String model = "";
        // This runs after getTextJSONObject, so a null model can already have set the stream
        // parser before the IllegalStateException. Past this check, the model sent is always the
        // reading's own.
        if (reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }
        if (reading.getModel() != null) {
            model = reading.getModel();
        } else if (configuration.getChatCompletionModel() != null) {
            model = configuration.getChatCompletionModel();
        }
        JSONArray text = new JSONArray();
        // getString throws JSONException when the reading's text was null, because JSONObject.put
        // with a null value leaves the key out.
        String prompt = jsonObject.getString("prompt");
        // A prompt written as a JSON array is used directly as the message list
        if(prompt != null && !prompt.isEmpty() && prompt.startsWith("[") && prompt.endsWith("]")) {
            // A prompt that starts and ends with brackets but does not parse as an array makes
            // this constructor throw JSONException, which propagates to the caller.
            text = new JSONArray(prompt);
        } else {
            // Any other prompt becomes a single user message; for example, hello gives [{role:
            // user, content: hello}].
            JSONObject userRole = new JSONObject();
            userRole.put("role", "user");
            userRole.put("content", jsonObject.getString("prompt"));
            text.put(userRole);
        }
        // Tools and tool choice are handled only when the reading has a tools list. An empty list
        // still sends an empty tools array and still turns streaming off.
        if (reading.getTools() != null) {
            JSONArray toolsArray = new JSONArray();
            for (Tool tool : reading.getTools()) {
                // A tool with no function is left out of the array.
                if (tool.getFunction() == null) {
                    continue;
                }
                Function function = tool.getFunction();
                JSONObject toolJson = new JSONObject()
                        .put("type", tool.getType())
                        .put("function", new JSONObject()
                                .put("name", function.getName())
                                .put("description", function.getDescription())
                                .put("parameters", function.getParameters())
                        );
                toolsArray.put(toolJson);
            }
            jsonObject.put("tools", toolsArray);
            if (reading.getToolChoice() != null) {
                ToolChoice choice = reading.getToolChoice();
                // Only the first named function counts, and an empty list means auto. none and
                // auto are sent as plain strings and any other name as a function object, so
                // [get_weather, x] gives {type: function, function: {name: get_weather}}.
                List<String> functionNames = choice.getFunctionChoice().getFunctions();
                String functionName = "auto";
                if (!functionNames.isEmpty()) {
                    functionName = functionNames.get(0);
                }
                if ("none".equals(functionName) || "auto".equals(functionName)) {
                    jsonObject.put("tool_choice", functionName);
                } else {
                    jsonObject.put("tool_choice", new JSONObject()
                            .put("type", "function")
                            .put("function", new JSONObject()
                                    .put("name", functionName)));
                }

            }
            // Requests with tools are sent without streaming
            jsonObject.put("stream", false);
            // postRequest requires the parser before it attaches a stream handler. Clearing the
            // parser as well as setting the key to false keeps the response unstreamed even when
            // the reading asked to stream.
            setStreamResponseParserFn(null);
        }
        // The format from getFormat is written first, so a response format type handled below
        // overwrites it.
        if (reading.getFormat() != null) {
            String formatType = reading.getFormat();
            if (formatType.equalsIgnoreCase("json_object")) {
                jsonObject.put("format", "json");
            }
        }
        // A single stop sequence is sent as a string and several as an array. A null or empty list
        // sends no stop key.
        List<String> stop = reading.getStopSequences();
        if (stop != null && !stop.isEmpty()) {
            if (stop.size() == 1) {
                jsonObject.put("stop", stop.get(0));  
            } else {
                jsonObject.put("stop", new JSONArray(stop));
            }
        }
        if (reading.getResponseFormatType() != null) {
            String formatType = reading.getResponseFormatType();
            if (formatType.equalsIgnoreCase("json_object")) {
                jsonObject.put("format", "json");
            }
            // json_object matches in any letter case, but json_schema matches only exactly, so
            // JSON_SCHEMA sets no format.
            if (reading.getResponseFormatType().equals("json_schema")) {
                jsonObject.put("format", reading.getResponseFormatSchema());
            }
        }
        // Messages and the reading's model are written last, and prompt is removed so that only
        // chat fields remain.
        jsonObject.put("messages", text);
        jsonObject.put("model", model);
        jsonObject.remove("prompt");
        if(reading.getUserIdentifier() != null) {
            jsonObject.put("user", reading.getUserIdentifier());
        }
        return jsonObject;
    }

    /**
     * Gathers the sampling fields, with the reading's values overriding configuration defaults.
     * JSONObject.put drops a key whose value is null, so an unset temperature or top_p with no
     * configured default is left out of the body.
     */
    private JSONObject getTextJSONObject(Reading reading) {
        String model = "gpt-3.5-turbo-instruct";
        if (reading.getModel() != null) {
            model = reading.getModel();
        } else if (configuration.getTextCompletionModel() != null) {
            model = configuration.getTextCompletionModel();
        }

        Float temperature = configuration.getTextCompletionTemperature();
        if (reading.getTemperature() != null) {
            temperature = reading.getTemperature();
        }

        Integer maxTokens = configuration.getTextCompletionMaxTokens();
        if (reading.getMax_tokens() != null) {
            maxTokens = reading.getMax_tokens();
        }

        Float topP = configuration.getTextCompletionTopP();
        if (reading.getTop_p() != null) {
            topP = reading.getTop_p();
        }

        // n falls back to the configured choices, then to 1, and a positive variations count wins.
        // Variations 0 with no configured choices gives n 1; variations 3 gives n 3.
        int limit = configuration.getTextCompletionChoices() != null ? configuration.getTextCompletionChoices() : 1;
        if (reading.getVariations() > 0) {
            limit = reading.getVariations();
        }
        Integer seed = reading.getSeed();
        
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("prompt", reading.getText());
        jsonObject.put("model", model);
        jsonObject.put("temperature", temperature);
        jsonObject.put("top_p", topP);
        CommonUtil.putIfNotNull(jsonObject, "max_tokens", maxTokens);
        jsonObject.put("n", limit);
        if (seed != null) {
            jsonObject.put("seed", seed);
        }
        // This is where postRequest's stream parser gets set. The else branch does not clear a
        // parser left by an earlier call, so postRequest's check of its own stream flag is what
        // keeps a non-streaming call unstreamed.
        if(getStreamResponseHandlerSupplier() != null && reading.isStream()) {
            jsonObject.put("stream", reading.isStream());
            JSONObject streamingOptions = new JSONObject();
            streamingOptions.put("include_usage", true);
            jsonObject.put("stream_options", streamingOptions);
            setStreamResponseParserFn(OllamaTextGenrationImpl::processStreamChunk);
        } else {
            jsonObject.put("stream", false);
        }
        if(reading.getUserIdentifier() != null) {
            jsonObject.put("user", reading.getUserIdentifier());
        }
        return jsonObject;
    }
        
}
