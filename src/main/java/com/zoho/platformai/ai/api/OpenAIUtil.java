/*
 * Turns the platform's generic Reading and ChatReading requests into OpenAI JSON request bodies,
 * sends them through AINetworkClientImpl, and hands the returned response map to an
 * OpenAI-specific parser. Each public POST entry point pairs a private body builder with a network
 * call and a parser, while the cost and audit-log lookups send GET requests described only by the
 * CallConfiguration. modelModificationRequired reads the model-name prefix to decide whether
 * temperature is dropped and whether max_tokens is renamed to max_completion_tokens. When
 * streaming is requested, the text and chat builders write the stream fields and also register a
 * chunk parser on the CallConfiguration, so building the body changes the configuration before
 * postRequest runs. generateResponsesChats first builds a Chat Completions body and rewrites it
 * into Responses API shape. For non-streamed calls it then rewrites the reply back into Chat
 * Completions shape, so the same text parser can read it.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.client.AINetworkClientImpl;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.AIFineTune;
import com.zoho.platformai.ai.model.AIMessageAttachment;
import com.zoho.platformai.ai.model.AIMessageContent;
import com.zoho.platformai.ai.model.AIModel;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.Function;
import com.zoho.platformai.ai.model.ImageGeneration;
import com.zoho.platformai.ai.model.Message;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.ResponseList;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.model.ToolChoice;
import com.zoho.platformai.ai.model.ToolResult;
import com.zoho.platformai.ai.model.organization.auditlog.OrganizationAuditLogs;
import com.zoho.platformai.ai.model.organization.costs.OrganizationCosts;
import com.zoho.platformai.ai.responseparser.openai.ImageGenerationImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAIEmbedGenerationImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAIModelImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAINewTextGenerationImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAIOrganizationAuditLogResponseImpl;
import com.zoho.platformai.ai.responseparser.openai.OpenAIOrganizationCostsResponseImpl;
import com.zoho.platformai.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class OpenAIUtil implements the APIs for PlatformAI to Open AI Translation
 */
public class OpenAIUtil {
    /**
     * Written to in two places: the embeddings fallback when the text is not a JSON array, and a
     * failed conversion of a Responses API reply.
     */
    private static final Logger LOGGER = Logger.getLogger(OpenAIUtil.class.getName());

    private static final String OPEN_AI_ORGANIZATION_HEADER = "OpenAI-Organization";

    /**
     * Gets the models.
     *
     * @param options
     *            the options
     * @param callConfiguration
     *            the call configuration
     * @return the models
     * @throws AIException
     *             the AI exception
     */
    public static ResponseList<AIModel> getModels(Object options, CallConfiguration callConfiguration) throws AIException {
        // The GET request is fully described by callConfiguration; the provider tag "openai" is
        // passed along so the shared model parser returns a list of AIModel entries.
        HashMap<String, Object> responseMap = AINetworkClientImpl.getRequest(callConfiguration);
        return OpenAIModelImpl.getResponseAsList(responseMap, "openai");
    }

    /**
     * Generate texts.
     *
     * @param reading
     *            the reading
     * @param callConfiguration
     *            the call configuration
     * @return the text generation
     * @throws AIException
     *             the AI exception
     */
    public static TextGeneration generateTexts(Reading reading, CallConfiguration callConfiguration) throws AIException {
        // The body is built as an argument to postRequest, so any stream chunk parser that
        // getTextJSONObject registers on callConfiguration is already in place when the request is
        // sent; reading.isStream() is passed as the streaming flag.
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfiguration, getTextJSONObject(reading, callConfiguration), reading.isStream());
        return OpenAINewTextGenerationImpl.getResponse(responseMap, "openai");
    }

    public static ImageGeneration generateImages(Reading reading, CallConfiguration callConfiguration) throws AIException {
        // Image requests are posted with streaming off, and getImageJSONObject throws
        // IllegalStateException before any network call if the reading, its prompt or its model is
        // null.
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfiguration, getImageJSONObject(reading), false);
        return ImageGenerationImpl.getResponse(responseMap, "openai");
    }

    public static ImageGeneration editImages(Reading reading, CallConfiguration configuration) throws AIException {
        // Builds exactly the same body as generateImages, so the only input that can differ
        // between the two calls is the configuration passed in.
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration, getImageJSONObject(reading), false);
        return ImageGenerationImpl.getResponse(responseMap, "openai");
    }

    public static TextGeneration generateChats(ChatReading chatReading, CallConfiguration callConfiguration) throws AIException {
        // getChatJSONObject may register the stream chunk parser on callConfiguration while it
        // builds the body, just as the text path does.
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfiguration, getChatJSONObject(chatReading, callConfiguration), chatReading.isStream());
        return OpenAINewTextGenerationImpl.getResponse(responseMap, "openai");

    }

    public static TextGeneration generateBatch(Reading reading, CallConfiguration callConfiguration) throws AIException {
        // The batch body parses the reading text as a JSON array of prompts and is always sent
        // with streaming off.
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfiguration, getBatchJSONObject(reading, callConfiguration), false);
        return OpenAINewTextGenerationImpl.getResponse(responseMap, "openai");
    }

    public static EmbedGeneration generateEmbeddings(Reading reading, CallConfiguration callConfiguration) throws AIException {
        // Sent with streaming off; the embeddings parser takes the response map alone, with no
        // provider tag.
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfiguration, getEmbeddingsJOSNObject(reading), false);
        return OpenAIEmbedGenerationImpl.getResponse(responseMap);
    }

    /**
     * Gets the organization costs.
     *
     * @param reading
     *            the reading
     * @param callConfiguration
     *            the call configuration
     * @return the organization costs
     * @throws AIException
     *             the AI exception
     */
    public static OrganizationCosts getOrganizationCosts(Reading reading, CallConfiguration callConfiguration) throws AIException {
        // Sent as a GET through getRequestWithParams using callConfiguration alone, and the raw
        // map is parsed into OrganizationCosts.
        HashMap<String, Object> responseMap = AINetworkClientImpl.getRequestWithParams(callConfiguration);
        return OpenAIOrganizationCostsResponseImpl.getResponse(responseMap);
    }

    /**
     * Gets the organization audit log.
     *
     * @param reading
     *            the reading
     * @param callConfiguration
     *            the call configuration
     * @return the organization audit log
     * @throws AIException
     *             the AI exception
     */
    public static OrganizationAuditLogs getOrganizationAuditLog(Reading reading, CallConfiguration callConfiguration) throws AIException {
        // Same GET path as the cost lookup, but the map is parsed into OrganizationAuditLogs.
        HashMap<String, Object> responseMap = AINetworkClientImpl.getRequestWithParams(callConfiguration);
        return OpenAIOrganizationAuditLogResponseImpl.getResponse(responseMap);
    }

    /**
     * Method to handle the parameter support for newer OpenAI models
     *
     * @param model
     *            OpenAI model name
     * @return If model supports only new params
     */
    private static boolean modelModificationRequired(String model) {
        // A name that fails CommonUtil.isValidString is treated as an older model, so callers keep
        // sending temperature and max_tokens.
        if (!CommonUtil.isValidString(model)) {
            return false;
        }
        // Lower-casing lets mixed-case names match: "GPT-4o-mini" becomes "gpt-4o-mini" and
        // matches the "gpt-4o" prefix, "o3-mini" matches "o3", and "gpt-3.5-turbo" or plain
        // "gpt-4" match nothing and return false; "gpt-4-turbo" is tested with contains, so it may
        // appear anywhere in the name.
        String lowerModel = model.toLowerCase();
        return lowerModel.startsWith("gpt-5") || lowerModel.startsWith("gpt-4.1") || lowerModel.startsWith("gpt-4o") || lowerModel.contains("gpt-4-turbo")
                || lowerModel.startsWith("o1") || lowerModel.startsWith("o3") || lowerModel.startsWith("o4");
    }

    /**
     * Gets the JSON object from Text Reading for OpenAI text generation
     *
     * @param reading
     *            the reading
     * @param callConfiguration
     *            the call configuration
     * @return the JSON object
     */
    private static JSONObject getTextJSONObject(Reading reading, CallConfiguration callConfiguration) {
        JSONObject reqJSON = new JSONObject();
        // Text is checked before model, and each missing field throws IllegalStateException, so no
        // request is made for an incomplete reading.
        if (reading.getText() == null) {
            throw new IllegalStateException("Prompt/Text cannot be null");
        }
        reqJSON.put("prompt", reading.getText());
        if (reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }

        // Computed once, this flag drives both the temperature filter and the choice of
        // token-limit key below.
        boolean modelMod = modelModificationRequired(reading.getModel());
        reqJSON.put("model", reading.getModel());
        // For newer models the temperature is left out even when the caller set one.
        if (reading.getTemperature() != null && !modelMod) {
            reqJSON.put("temperature", reading.getTemperature());
        }
        // With model "o3-mini" and max tokens 500 the body gets "max_completion_tokens": 500; with
        // "gpt-3.5-turbo" it gets "max_tokens": 500.
        if (reading.getMax_tokens() != null) {
            if (modelMod) {
                reqJSON.put("max_completion_tokens", reading.getMax_tokens());
            } else {
                reqJSON.put("max_tokens", reading.getMax_tokens());
            }
        }
        if (reading.getTop_p() != null) {
            reqJSON.put("top_p", reading.getTop_p());
        }
        // Zero or negative variations leave out "n", so the service's own default applies.
        if (reading.getVariations() > 0) {
            reqJSON.put("n", reading.getVariations());
        }

        if (reading.getSeed() != null) {
            reqJSON.put("seed", reading.getSeed());
        }
        // Streaming fields are written only when the configuration has a stream response handler
        // supplier and the reading asks for streaming; if either is missing, the body carries no
        // stream fields.
        if (callConfiguration.getStreamResponseHandlerSupplier() != null && reading.isStream()) {
            reqJSON.put("stream", reading.isStream());

            JSONObject streamingOptions = new JSONObject();
            // include_usage asks the service to add token usage to the stream, so streamed calls
            // can still report usage.
            streamingOptions.put("include_usage", true);
            reqJSON.put("stream_options", streamingOptions);

            // This mutates the caller's CallConfiguration, which is then used by postRequest to
            // parse each streamed chunk.
            callConfiguration.setStreamResponseParserFn(OpenAINewTextGenerationImpl::processStreamChunk);
        }
        if (reading.getUserIdentifier() != null) {
            reqJSON.put("user", reading.getUserIdentifier());
        }
        return reqJSON;
    }

    private static JSONObject getChatJSONObject(ChatReading reading, CallConfiguration callConfiguration) {
        JSONObject openAIBody = new JSONObject();
        // Chat bodies need a model but no top-level text, because the prompt comes from the
        // messages assembled below.
        if (reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }
        openAIBody.put("model", reading.getModel());

        boolean modelMod = modelModificationRequired(reading.getModel());

        // The token-limit key is switched by model family in the same way as in getTextJSONObject.
        if (CommonUtil.isValid(reading.getMax_tokens())) {
            if (modelMod) {
                openAIBody.put("max_completion_tokens", reading.getMax_tokens());
            } else {
                openAIBody.put("max_tokens", reading.getMax_tokens());
            }
        }

        if (CommonUtil.isValid(reading.getTemperature()) && !modelMod) {
            openAIBody.put("temperature", reading.getTemperature());
        }

        // putIfNotNull skips null values, and the variations expression maps zero or negative
        // counts to null, so "n" is left out for them.
        CommonUtil.putIfNotNull(openAIBody, "top_p", reading.getTop_p());
        CommonUtil.putIfNotNull(openAIBody, "seed", reading.getSeed());
        CommonUtil.putIfNotNull(openAIBody, "n", reading.getVariations() > 0 ? reading.getVariations() : null);
        CommonUtil.putIfNotNull(openAIBody, "user", reading.getUserIdentifier());

        // The same two-part condition as the text builder; when it holds, the stream fields are
        // set and the chunk parser is registered on callConfiguration.
        if (callConfiguration.getStreamResponseHandlerSupplier() != null && reading.isStream()) {
            openAIBody.put("stream", true);
            openAIBody.put("stream_options", new JSONObject().put("include_usage", true));
            callConfiguration.setStreamResponseParserFn(OpenAINewTextGenerationImpl::processStreamChunk);
        }

        JSONArray messages = new JSONArray();

        // The context becomes a system message placed ahead of every other message.
        if (reading.getContext() != null) {
            messages.put(new JSONObject().put("role", "system").put("content", reading.getContext()));
        }

        String[] roles = reading.getRoles();
        String[] content = reading.getContent();

        // The parallel roles and content arrays are used only when both exist and have equal
        // length; a length mismatch skips every pair. Null entries are skipped one by one, so
        // roles ["user","assistant"] with content ["Hi", null] yield only the user message "Hi".
        if (roles != null && content != null && roles.length == content.length) {
            for (int i = 0; i < content.length; i++) {
                if (roles[i] == null || content[i] == null) {
                    continue;
                }

                JSONObject message = new JSONObject().put("role", roles[i]).put("content", content[i]);

                messages.put(message);
            }
        }
        // Structured messages are appended after the array pairs, so the final order is system
        // context, then the array pairs, then these messages.
        ArrayList<com.zoho.platformai.ai.model.Message> messagesList = reading.getMessages();
        if (CommonUtil.isValidArrayList(messagesList)) {
            for (Message message : messagesList) {
                JSONObject messageObj = new JSONObject();
                if (message.getRole() != null) {
                    messageObj.put("role", message.getRole());
                }
                // A plain string content takes priority: the message is added with that text and
                // its parts, tool calls and tool results are not read.
                if (message.getContent() != null) {
                    messageObj.put("content", message.getContent());
                    messages.put(messageObj);
                    continue;
                }

                // Image parts are rewritten to {"type":"image_url","image_url":{"url":<attachment
                // data>}}, while other typed parts are kept only if their text is non-null; parts
                // with no type are dropped.
                if (message.getContents() != null && !message.getContents().isEmpty()) {
                    JSONArray contentArray = new JSONArray();
                    for (AIMessageContent aiMessageContent : message.getContents()) {
                        JSONObject contentObj = new JSONObject();
                        if (aiMessageContent.getType() != null) {
                            contentObj.put("type", aiMessageContent.getType());
                            if (aiMessageContent.getType().equals("image")) {
                                AIMessageAttachment aiMessageImg = aiMessageContent.getAttachment();
                                contentObj.put("type", "image_url");
                                JSONObject img = new JSONObject();
                                img.put("url", aiMessageImg.getData());
                                contentObj.put("image_url", img);
                                contentArray.put(contentObj);
                            } else if (aiMessageContent.getText() != null) {
                                contentObj.put("text", aiMessageContent.getText());
                                contentArray.put(contentObj);
                            }
                        }
                    }
                    // The content array is attached even when every part was dropped, leaving an
                    // empty array.
                    messageObj.put("content", contentArray);
                    messages.put(messageObj);
                } else if (CommonUtil.isValid(message.getTools())) {
                    JSONArray tool_calls = new JSONArray();
                    for (Tool tool : message.getTools()) {
                        JSONObject tool_call = new JSONObject();
                        JSONObject function = new JSONObject();

                        function.put("name", tool.getFunction().getName());
                        function.put("arguments", tool.getFunction().getArguments());

                        tool_call.put("id", tool.getId());
                        tool_call.put("type", tool.getType());
                        tool_call.put("function", function);

                        if (!messageObj.has("role")) {
                            messageObj.put("role", tool.getRole());
                        }
                        tool_calls.put(tool_call);
                    }
                    messageObj.put("tool_calls", tool_calls);
                    messages.put(messageObj);
                } else if (CommonUtil.isValid(message.getToolResults())) {
                    for (ToolResult toolResult : message.getToolResults()) {
                        JSONObject newMessage = new JSONObject();
                        newMessage.put("tool_call_id", toolResult.getId());
                        newMessage.put("content", toolResult.getContent());
                        newMessage.put("name", toolResult.getName());
                        newMessage.put("role", toolResult.getRole());
                        messages.put(newMessage);
                    }
                }

            }

        }
        openAIBody.put("messages", messages);
        // Tool definitions without a function are skipped; the rest are sent in the nested
        // {"type","function":{name,description,parameters}} shape.
        if (reading.getTools() != null) {
            JSONArray tools = new JSONArray();
            for (Tool tool : reading.getTools()) {
                if (tool.getFunction() == null) {
                    continue;
                }
                Function function = tool.getFunction();
                JSONObject jsonTool = new JSONObject().put("type", tool.getType())
                        .put("function",
                                new JSONObject().put("name", function.getName()).put("description", function.getDescription())
                                        .put("parameters", function.getParameters()));
                tools.put(jsonTool);
            }
            openAIBody.put("tools", tools);
        }

        // Only the first function name counts, and an empty list means "auto"; "none" and "auto"
        // are sent as plain strings, while a name such as "get_weather" becomes
        // {"type":"function","function":{"name":"get_weather"}}.
        if (reading.getToolChoice() != null) {
            ToolChoice toolChoice = reading.getToolChoice();
            List<String> functionNames = toolChoice.getFunctionChoice().getFunctions();
            String functionName = "auto";
            if (!functionNames.isEmpty()) {
                functionName = functionNames.get(0);
            }

            if ("none".equals(functionName) || "auto".equals(functionName)) {
                openAIBody.put("tool_choice", functionName);
            } else {
                openAIBody.put("tool_choice", new JSONObject().put("type", "function").put("function", new JSONObject().put("name", functionName)));
            }
        }

        // A single stop sequence is sent as a string, and two or more as a JSON array.
        List<String> stopSequences = reading.getStopSequences();
        if (stopSequences != null && !stopSequences.isEmpty()) {
            if (stopSequences.size() == 1) {
                openAIBody.put("stop", stopSequences.get(0));
            } else {
                openAIBody.put("stop", new JSONArray(stopSequences));
            }
        }

        // If both format and response format type are set, the block below replaces this
        // response_format, because put overwrites the key.
        if (reading.getFormat() != null) {
            openAIBody.put("response_format", new JSONObject().put("type", (reading.getFormat())));
        }

        if (reading.getResponseFormatType() != null) {
            JSONObject resposneFormat = new JSONObject();
            resposneFormat.put("type", reading.getResponseFormatType());
            // For json_schema the schema is wrapped under the fixed name "Output_Structure"; other
            // types send only {"type": ...}.
            if (reading.getResponseFormatType().equals("json_schema")) {
                JSONObject jsonSchema = new JSONObject();
                jsonSchema.put("name", "Output_Structure");
                jsonSchema.put("schema", reading.getResponseFormatSchema());
                resposneFormat.put("json_schema", jsonSchema);
            }
            openAIBody.put("response_format", resposneFormat);
        }

        return openAIBody;
    }

    /**
     * Gets the image JSON object from Text Reading for OpenAI image generation
     *
     * @param reading
     *            the reading
     * @return the image JSON object
     */
    private static JSONObject getImageJSONObject(Reading reading) {
        // A null reading or null prompt is rejected before anything else is built.
        if (reading == null || reading.getText() == null) {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }

        JSONObject imageGeneration = new JSONObject();
        String response_format = "url";
        // Any model that is not gpt-image and has no caller size gets "256x256"; "auto" is the
        // fallback for gpt-image models.
        String responseSize = "256x256", sizeType = "auto";
        List<String> dalle2Size = Arrays.asList("256x256", "512x512", "1024x1024");
        List<String> dalle3Size = Arrays.asList("1024x1024", "1792x1024", "1024x1792");
        List<String> gptImageSize = Arrays.asList("auto", "1024x1024", "1536x1024", "1024x1536");

        if (reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be empty");
        }
        String model = reading.getModel();
        imageGeneration.put("model", model);

        // Model specific constraints
        if (model.startsWith("gpt-image-")) {
            // gpt-image models start from "auto" instead of "256x256"; a size from the reading
            // still overrides this.
            responseSize = sizeType;
        }
        if (reading.getSize() != null) {
            responseSize = reading.getSize();
        }

        // Sizes a model does not list fall back to that model's first entry: dall-e-3 asked for
        // "512x512" is sent "1024x1024", and gpt-image-1 asked for "256x256" is sent "auto"; other
        // models get the size exactly as given.
        if (model.equals("dall-e-2") && !dalle2Size.contains(responseSize)) {
            responseSize = dalle2Size.get(0);
        } else if (model.equals("dall-e-3") && !dalle3Size.contains(responseSize)) {
            responseSize = dalle3Size.get(0);
        } else if (model.startsWith("gpt-image-") && !gptImageSize.contains(responseSize)) {
            responseSize = sizeType;
        }

        // For example, 15 variations on dall-e-2 send "n": 10, while 15 on dall-e-3 send no "n".
        if (reading.getVariations() > 0 && model.equals("dall-e-2")) {
            // Number of images is only sent for dall-e-2 and capped at 10
            imageGeneration.put("n", Math.min(reading.getVariations(), 10));
        }
        if (reading.getFormat() != null) {
            // response_format is forwarded for every model without checking.
            imageGeneration.put("response_format", reading.getFormat());
        }
        if (reading.getQuality() != null && model.equals("dall-e-3")) {
            // The caller's quality goes through PlatformAIConstants.Quality.getQuality and is
            // lower-cased; only dall-e-3 and gpt-image models receive it.
            imageGeneration.put("quality", PlatformAIConstants.Quality.getQuality(reading.getQuality()).toLowerCase());
        }

        if (reading.getQuality() != null && model.startsWith("gpt-image-")) {
            imageGeneration.put("quality", PlatformAIConstants.Quality.getQuality(reading.getQuality()).toLowerCase());
        }
        // For DALL-E 3 only
        if (reading.getStyle() != null && model.equals("dall-e-3")) {
            imageGeneration.put("style", reading.getStyle());
        }

        // For gpt-image-* models only
        if (reading.getBackground() != null && model.startsWith("gpt-image-")) {
            imageGeneration.put("background", reading.getBackground());
        }

        if (reading.getOutputFormat() != null) {
            // Output format, compression and moderation are forwarded for any model when set.
            imageGeneration.put("output_format", reading.getOutputFormat());
        }
        if (reading.getOutputCompression() != null) {
            imageGeneration.put("output_compression", reading.getOutputCompression());
        }

        if (reading.getModeration() != null) {
            imageGeneration.put("moderation", reading.getModeration());
        }

        imageGeneration.put("prompt", reading.getText());
        // Prompt and size are written last, and size is present in every image body.
        imageGeneration.put("size", responseSize);

        if (reading.getUserIdentifier() != null) {
            imageGeneration.put("user", reading.getUserIdentifier());
        }
        return imageGeneration;
    }

    private static JSONObject getBatchJSONObject(Reading reading, CallConfiguration callConfiguration) {
        JSONObject reqJSON = new JSONObject();

        // The text must be the string form of a JSON array, for example ["first prompt","second
        // prompt"]; new JSONArray throws JSONException for other text, and unlike the embeddings
        // builder there is no fallback.
        if (reading == null || reading.getText() == null) {
            throw new IllegalStateException("Prompt/Text cannot be empty");
        }
        reqJSON.put("prompt", new JSONArray(reading.getText()));
        if (reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }
        reqJSON.put("model", reading.getModel());
        // The same model-family switch decides between max_completion_tokens and max_tokens and
        // whether temperature is sent.
        boolean modelMod = modelModificationRequired(reading.getModel());

        if (CommonUtil.isValid(reading.getMax_tokens())) {
            if (modelMod) {
                reqJSON.put("max_completion_tokens", reading.getMax_tokens());
            } else {
                reqJSON.put("max_tokens", reading.getMax_tokens());
            }
        }
        if (reading.getTemperature() != null && !modelMod) {
            reqJSON.put("temperature", reading.getTemperature());
        }

        if (reading.getTop_p() != null) {
            reqJSON.put("top_p", reading.getTop_p());
        }
        // Batch bodies carry no seed, stream or stop fields; only model, prompts, token limit,
        // sampling, n and user are set.
        if (reading.getVariations() > 0) {
            reqJSON.put("n", reading.getVariations());
        }
        if (reading.getUserIdentifier() != null) {
            reqJSON.put("user", reading.getUserIdentifier());
        }

        return reqJSON;
    }

    /**
     * Builds a smaller chat body with model, sampling fields, an optional system message and the
     * roles/content pairs, with no tools, streaming or response format.
     */
    @SuppressWarnings("unused")
    private static JSONObject getPromptChatJSONObject(ChatReading reading) {
        JSONObject openAIBody = new JSONObject();

        if (reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }
        openAIBody.put("model", reading.getModel());

        boolean isNewModel = modelModificationRequired(reading.getModel());

        if (reading.getTemperature() != null && !isNewModel) {
            openAIBody.put("temperature", reading.getTemperature());
        }

        if (reading.getMax_tokens() != null) {
            if (isNewModel) {
                openAIBody.put("max_completion_tokens", reading.getMax_tokens());
            } else {
                openAIBody.put("max_tokens", reading.getMax_tokens());
            }
        }

        if (reading.getTop_p() != null) {
            openAIBody.put("top_p", reading.getTop_p());
        }

        if (reading.getVariations() > 0) {
            openAIBody.put("n", reading.getVariations());
        }

        JSONArray messages = new JSONArray();

        if (reading.getContext() != null) {
            JSONObject system = new JSONObject();

            system.put("role", "system");
            system.put("content", reading.getContext());
            messages.put(system);
        }

        String[] roles = reading.getRoles();
        String[] content = reading.getContent();

        // Requires non-null roles and content with at least as many roles as content entries;
        // otherwise indexing or the loop throws at runtime.
        for (int i = 0; i < content.length; i++) {
            JSONObject meassage = new JSONObject();
            meassage.put("role", roles[i]);
            meassage.put("content", content[i]);
            messages.put(meassage);
        }
        openAIBody.put("messages", messages);

        return openAIBody;
    }

    /**
     * Method to get the OpenAI JSONObject from the PlatformAI Reading object for embedding
     *
     * @param reading
     *            Generic AI Reading object
     * @return JSONObject from the AI Reading
     */
    private static JSONObject getEmbeddingsJOSNObject(Reading reading) {
        JSONObject req = new JSONObject();
        JSONArray inputArr = null;
        // Text is checked before model, and each missing field throws IllegalStateException.
        if (reading.getText() == null) {
            throw new IllegalStateException("Text cannot be null");
        }
        try {
            // Array text such as ["a","b"] becomes two inputs; plain text such as hello fails to
            // parse, is logged at INFO and is sent as the one-element array ["hello"].
            inputArr = new JSONArray(reading.getText());
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Not a valid json array in reading text");
            inputArr = new JSONArray().put(reading.getText());
        }
        req.put("input", inputArr);

        if (reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }
        req.put("model", reading.getModel());

        if (reading.getDimensions() != null) {
            req.put("dimensions", reading.getDimensions());
        }
        // The encoding format is fixed to float for every request.
        req.put("encoding_format", "float");
        if (reading.getUserIdentifier() != null) {
            req.put("user", reading.getUserIdentifier());
        }
        return req;
    }

    /**
     * Method to get the JSON Object from the Fine Tune object
     *
     * @param fineTune
     *            AI Fine Tune object
     * @return JSON Object of the fine tune object
     */
    @SuppressWarnings("unused")
    private static JSONObject getFineTuneJSONObject(AIFineTune fineTune) {
        // Maps the fine-tune to OpenAI fields: the base model, the training file, an optional
        // validation file, the display name as suffix, and the epoch nested as
        // hyperparameters.n_epochs only when it is set.
        JSONObject fineTuneObj = new JSONObject();
        fineTuneObj.put("model", fineTune.getBaseModel());
        fineTuneObj.put("training_file", fineTune.getTriainingFileId());
        if (fineTune.getValidationFileId() != null) {
            fineTuneObj.put("validation_file", fineTune.getValidationFileId());
        }
        fineTuneObj.put("suffix", fineTune.getDisplayName());
        if (fineTune.getEpoch() != null) {
            JSONObject parameters = new JSONObject();
            parameters.put("n_epochs", fineTune.getEpoch());
            fineTuneObj.put("hyperparameters", parameters);
        }
        return fineTuneObj;
    }

    /**
     * Check whether the model is a "gpt-N" model with major version 5 or higher
     *
     * @param model
     *            OpenAI model name
     * @return true, if the model is part of the Responses only family, otherwise false
     */
    public static boolean isResponsesOnlyModel(String model) {
        // Reads the digits right after "gpt-" as the major version: "gpt-5-mini" gives 5 and true,
        // "gpt-4o" gives 4 and false, "gpt-10" gives 10 and true, and "gpt-image-1" has no leading
        // digit and returns false.
        if (!CommonUtil.isValidString(model)) {
            return false;
        }
        String lower = model.toLowerCase();
        if (!lower.startsWith("gpt-")) {
            return false;
        }
        try {
            // Index 4 is just past the "gpt-" prefix that was checked above.
            String afterPrefix = lower.substring(4);
            int endIdx = 0;
            while (endIdx < afterPrefix.length() && Character.isDigit(afterPrefix.charAt(endIdx))) {
                endIdx++;
            }
            if (endIdx <= 0) {
                return false;
            }
            // parseInt can fail here only when the digit run is too long for an int, and that case
            // is caught below and returns false.
            int majorVersion = Integer.parseInt(afterPrefix.substring(0, endIdx));
            return majorVersion >= 5;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Generate text chat response using the Responses API format.
     *
     * @param reading
     *            the chat reading
     * @param callConfiguration
     *            the call configuration
     * @return the text generation
     * @throws AIException
     *             the AI exception
     */
    public static TextGeneration generateResponsesChats(ChatReading reading, CallConfiguration callConfiguration) throws AIException {
        // getChatJSONObject may register the stream chunk parser on callConfiguration before the
        // body is rewritten into Responses API shape.
        JSONObject chatRequest = getChatJSONObject(reading, callConfiguration);
        JSONObject responsesRequest = convertChatToResponsesFormat(chatRequest);

        // The converter copies only a fixed set of keys and never copies the stream fields, so
        // they are added again here under the same two-part condition the chat builder uses.
        if (reading.isStream() && callConfiguration.getStreamResponseHandlerSupplier() != null) {
            responsesRequest.put("stream", true);
            responsesRequest.put("stream_options", new JSONObject().put("include_usage", true));
        }

        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(callConfiguration, responsesRequest, reading.isStream());

        // Only non-streamed replies are rewritten into Chat Completions shape; streamed replies
        // reach getResponse unchanged.
        if (!reading.isStream()) {
            responseMap = convertResponsesToChatFormat(responseMap);
        }

        return OpenAINewTextGenerationImpl.getResponse(responseMap, "openai");
    }

    /**
     * Convert an OpenAI Chat Completions format request to OpenAI Responses API format.
     *
     * @param chatRequest
     *            the chat completions format JSON request
     * @return the converted Responses API format JSON request
     */
    static JSONObject convertChatToResponsesFormat(JSONObject chatRequest) {
        // Copies only model, messages, max_completion_tokens, function tools and tool_choice;
        // every other chat key, such as temperature, seed, stop or response_format, is left out,
        // and store is set to false.
        JSONObject responsesRequest = new JSONObject();

        if (chatRequest.has("model")) {
            responsesRequest.put("model", chatRequest.get("model"));
        }

        if (chatRequest.has("messages")) {
            JSONArray messages = chatRequest.getJSONArray("messages");
            StringBuilder instructionsBuilder = new StringBuilder();
            JSONArray inputItems = new JSONArray();

            for (int i = 0; i < messages.length(); i++) {
                JSONObject msg = messages.getJSONObject(i);
                String role = msg.optString("role", "");

                // System and developer messages with string content are joined with newlines into
                // instructions, so "A" and "B" become "A\nB"; their array content is not carried
                // over.
                if ("system".equalsIgnoreCase(role) || "developer".equalsIgnoreCase(role)) {
                    Object content = msg.opt("content");
                    if (content instanceof String) {
                        if (instructionsBuilder.length() > 0) {
                            instructionsBuilder.append("\n");
                        }
                        instructionsBuilder.append((String) content);
                    }
                } else if ("tool".equalsIgnoreCase(role)) {
                    // Tool replies become function_call_output items, and a missing or null
                    // content is sent as an empty string.
                    JSONObject toolOutput = new JSONObject();
                    toolOutput.put("type", "function_call_output");
                    if (msg.has("tool_call_id")) {
                        toolOutput.put("call_id", msg.getString("tool_call_id"));
                    }
                    toolOutput.put("output", msg.has("content") && !msg.isNull("content") ? msg.get("content") : "");
                    inputItems.put(toolOutput);
                } else if ("assistant".equalsIgnoreCase(role) && msg.has("tool_calls")) {
                    // Each tool call of an assistant message becomes a separate function_call item
                    // holding call_id, name and arguments.
                    JSONArray toolCalls = msg.getJSONArray("tool_calls");
                    for (int j = 0; j < toolCalls.length(); j++) {
                        JSONObject tc = toolCalls.getJSONObject(j);
                        JSONObject funcCall = new JSONObject();
                        funcCall.put("type", "function_call");
                        funcCall.put("call_id", tc.optString("id"));
                        if (tc.has("function")) {
                            JSONObject fn = tc.getJSONObject("function");
                            funcCall.put("name", fn.optString("name"));
                            funcCall.put("arguments", fn.optString("arguments"));
                        }
                        inputItems.put(funcCall);
                    }
                } else {
                    // All other messages keep their role and content as they are, whether the
                    // content is a string or an array of parts.
                    JSONObject inputItem = new JSONObject();
                    inputItem.put("role", role);
                    if (msg.has("content")) {
                        inputItem.put("content", msg.get("content"));
                    }
                    inputItems.put(inputItem);
                }
            }
            responsesRequest.put("input", inputItems);
            if (instructionsBuilder.length() > 0) {
                responsesRequest.put("instructions", instructionsBuilder.toString());
            }
        }

        // Only max_completion_tokens is mapped; a body that used max_tokens sends no output limit.
        if (chatRequest.has("max_completion_tokens")) {
            responsesRequest.put("max_output_tokens", chatRequest.get("max_completion_tokens"));
        }

        if (chatRequest.has("tools")) {
            JSONArray chatTools = chatRequest.getJSONArray("tools");
            JSONArray responsesTools = new JSONArray();

            // Nested function fields are lifted to the top level of each tool, non-function tools
            // are dropped, and "tools" is left out when none remain.
            for (int i = 0; i < chatTools.length(); i++) {
                JSONObject tool = chatTools.getJSONObject(i);
                if ("function".equals(tool.optString("type"))) {
                    JSONObject fn = tool.optJSONObject("function");
                    if (fn != null) {
                        JSONObject rTool = new JSONObject();
                        rTool.put("type", "function");
                        rTool.put("name", fn.optString("name"));
                        if (fn.has("description")) {
                            rTool.put("description", fn.getString("description"));
                        }
                        if (fn.has("parameters")) {
                            rTool.put("parameters", fn.get("parameters"));
                        }
                        responsesTools.put(rTool);
                    }
                }
            }
            if (!responsesTools.isEmpty()) {
                responsesRequest.put("tools", responsesTools);
            }
        }

        if (chatRequest.has("tool_choice")) {
            // tool_choice is copied unchanged, either as a string or as the nested function object
            // built by getChatJSONObject.
            responsesRequest.put("tool_choice", chatRequest.get("tool_choice"));
        }

        responsesRequest.put("store", false);

        return responsesRequest;
    }

    /**
     * Convert an OpenAI Responses API format response to OpenAI Chat Completions format.
     *
     * @param responseMap
     *            the parsed response map containing the Responses API response
     * @return the response map with the converted Chat Completions format response
     */
    static HashMap<String, Object> convertResponsesToChatFormat(HashMap<String, Object> responseMap) {
        // Conversion runs only when "response" holds a JSONObject or a String; any other value, a
        // missing output, or a reply that already has choices is returned untouched.
        if (responseMap != null && responseMap.containsKey("response")) {
            try {
                Object responseObj = responseMap.get("response");
                JSONObject responsesResponse;
                if (responseObj instanceof JSONObject) {
                    responsesResponse = (JSONObject) responseObj;
                } else if (responseObj instanceof String) {
                    responsesResponse = new JSONObject((String) responseObj);
                } else {
                    return responseMap;
                }

                if (!responsesResponse.has("output") || responsesResponse.has("choices")) {
                    return responseMap;
                }

                JSONObject chatResponse = new JSONObject();
                if (responsesResponse.has("id")) {
                    chatResponse.put("id", responsesResponse.getString("id"));
                }
                // The model is copied, or set to an empty string when the reply has none.
                chatResponse.put("model", responsesResponse.optString("model", ""));

                JSONArray choices = new JSONArray();
                JSONArray output = responsesResponse.optJSONArray("output");
                if (output != null) {
                    StringBuilder textContent = new StringBuilder();
                    JSONArray toolCalls = new JSONArray();
                    String finishReason = "stop";

                    for (int i = 0; i < output.length(); i++) {
                        JSONObject item = output.getJSONObject(i);
                        String type = item.optString("type", "");

                        // Text from output_text and text parts across all message items is
                        // concatenated; function_call items become chat-style tool calls, and
                        // other item types are ignored.
                        if ("message".equals(type)) {
                            JSONArray contentArr = item.optJSONArray("content");
                            if (contentArr != null) {
                                for (int j = 0; j < contentArr.length(); j++) {
                                    JSONObject contentItem = contentArr.getJSONObject(j);
                                    String contentType = contentItem.optString("type", "");
                                    if ("output_text".equals(contentType) || "text".equals(contentType)) {
                                        textContent.append(contentItem.optString("text", ""));
                                    }
                                }
                            }
                        } else if ("function_call".equals(type)) {
                            JSONObject tc = new JSONObject();
                            tc.put("id", item.optString("call_id", ""));
                            tc.put("type", "function");

                            JSONObject fn = new JSONObject();
                            fn.put("name", item.optString("name", ""));
                            // Missing arguments default to "{}", so the result is still a
                            // parseable JSON object.
                            fn.put("arguments", item.optString("arguments", "{}"));
                            tc.put("function", fn);

                            toolCalls.put(tc);
                        }
                    }

                    JSONObject choice = new JSONObject();
                    choice.put("index", 0);
                    JSONObject message = new JSONObject();
                    message.put("role", "assistant");

                    // Any tool call makes the message carry tool_calls with no content and finish
                    // reason "tool_calls"; otherwise the collected text becomes the content with
                    // finish reason "stop".
                    if (!toolCalls.isEmpty()) {
                        message.put("tool_calls", toolCalls);
                        finishReason = "tool_calls";
                    } else {
                        message.put("content", textContent.toString());
                    }

                    String status = responsesResponse.optString("status", "");
                    // An "incomplete" status overrides either reason with "length", even when tool
                    // calls were found.
                    if ("incomplete".equals(status)) {
                        finishReason = "length";
                    }

                    choice.put("finish_reason", finishReason);
                    choice.put("message", message);
                    choices.put(choice);
                }
                chatResponse.put("choices", choices);

                JSONObject usage = responsesResponse.optJSONObject("usage");
                if (usage != null) {
                    JSONObject chatUsage = new JSONObject();
                    // Usage names are mapped input to prompt and output to completion, and a
                    // missing count becomes 0.
                    chatUsage.put("prompt_tokens", usage.optInt("input_tokens", 0));
                    chatUsage.put("completion_tokens", usage.optInt("output_tokens", 0));
                    chatUsage.put("total_tokens", usage.optInt("total_tokens", 0));
                    chatResponse.put("usage", chatUsage);
                }

                // The converted reply replaces "response" in the caller's own map, which is then
                // returned; because this put is the last step in the try block, an exception
                // earlier leaves the map unchanged.
                responseMap.put("response", chatResponse);
            } catch (JSONException e) {
                // A JSON error is logged at WARNING and the original, unconverted map is returned.
                LOGGER.log(Level.WARNING, "Failed to convert Responses API response to chat format", e);
            }
        }
        return responseMap;
    }
}
