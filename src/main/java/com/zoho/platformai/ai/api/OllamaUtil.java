/*
 * Builds Ollama chat and embedding request bodies from a reading and posts them through
 * AINetworkClientImpl with a per-call CallConfiguration, then hands the response map to the
 * matching parser. Everything here is static. The only state touched is the stream parser that
 * getChatJSONObject stores on the configuration when the reading streams, and generateChats relies
 * on it being stored before postRequest runs. The chat body is assembled from the reading's
 * explicit fields, its system context, its role and content pairs, and its Message objects, rather
 * than from one prompt string.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.client.AINetworkClientImpl;
import com.zoho.platformai.ai.conf.CallConfiguration;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.ChatReading;
import com.zoho.platformai.ai.model.EmbedGeneration;
import com.zoho.platformai.ai.model.Function;
import com.zoho.platformai.ai.model.Message;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.model.ToolChoice;
import com.zoho.platformai.ai.model.ToolResult;
import com.zoho.platformai.ai.responseparser.ollama.OllamaEmbedGenerationImpl;
import com.zoho.platformai.ai.responseparser.ollama.OllamaTextGenrationImpl;
import com.zoho.platformai.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OllamaUtil {

    private static final Logger LOGGER = Logger.getLogger(OllamaUtil.class.getName());

    /**
     * The body is an argument, so it is built, and the parser stored, before postRequest runs. The
     * flag passed is reading.isStream(), not the stream value written into the body.
     */
    public static TextGeneration generateChats(ChatReading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration, getChatJSONObject(reading, configuration), reading.isStream());
        return OllamaTextGenrationImpl.getResponse(responseMap, "ollama");
    }        
    
    private static JSONObject getChatJSONObject(ChatReading reading, CallConfiguration configuration) {
        JSONObject jsonObject = new JSONObject();
        // The model is required, and this is the only check made before the body is built.
        if (reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }
        jsonObject.put("model", reading.getModel());
        
        // Only values the reading sets are written; nothing here falls back to configuration.
        CommonUtil.putIfNotNull(jsonObject,"temperature", reading.getTemperature());
        CommonUtil.putIfNotNull(jsonObject,"max_tokens", reading.getMax_tokens());
        CommonUtil.putIfNotNull(jsonObject,"top_p", reading.getTop_p());
        CommonUtil.putIfNotNull(jsonObject,"seed", reading.getSeed());
        // n is sent only for a positive variations count: 0 leaves it out, and 2 sends n 2.
        CommonUtil.putIfNotNull(jsonObject,"n", (reading.getVariations() > 0) ? reading.getVariations() : null);
        CommonUtil.putIfNotNull(jsonObject,"user", reading.getUserIdentifier());
        // Streaming also needs a handler supplier on the configuration. Without one, stream is
        // false and the parser is left as it was.
        if(configuration.getStreamResponseHandlerSupplier() != null && reading.isStream()) {
            jsonObject.put("stream", true);
            jsonObject.put("stream_options", new JSONObject().put("include_usage", true));
            configuration.setStreamResponseParserFn(OllamaTextGenrationImpl::processStreamChunk);
        } else {
            jsonObject.put("stream", false);
        }
        // Messages go in this order: the system context, then role and content pairs, then Message
        // objects.
        JSONArray messages = new JSONArray();
        if(reading.getContext() != null) {
            messages.put(new JSONObject().put("role", "system").put("content", reading.getContext()));
        }
        String[] roles = reading.getRoles();
        String[] contents = reading.getContent();
        // Pairs are used only when both arrays exist and have the same length, so 3 roles with 2
        // contents add none. A pair with either side null is skipped on its own.
        if (roles != null && contents != null && roles.length == contents.length) {
            for (int i = 0; i < contents.length; i++) {
                if (roles[i] != null && contents[i] != null) {
                    JSONObject message = new JSONObject().put("role", roles[i]).put("content", contents[i]);
                    messages.put(message);
                }
            }
        }
        ArrayList<Message> messageList = reading.getMessages();
        if (CommonUtil.isValidArrayList(messageList)) {
            // The first case that applies decides each message: content, then the first of
            // contents, then tools, then tool results. A message with both content and tools sends
            // only the content, and one with none of these is dropped even if it has a role.
            for (Message msg : messageList) {
                JSONObject message = new JSONObject();
                if (msg.getRole() != null) {
                    message.put("role", msg.getRole());
                }
                if (msg.getContent() != null) {
                    message.put("content", msg.getContent());
                    messages.put(message);
                } else if (msg.getContents() != null && !msg.getContents().isEmpty()) {
                    // Only the first entry of contents is sent, so [a, b] sends a.
                    message.put("content", msg.getContents().get(0));
                    messages.put(message);
                } else if (CommonUtil.isValid(msg.getTools())) {
                    // Tool calls are numbered from 0 in list order. The first tool that has a role
                    // fills in a missing message role.
                    JSONArray tool_calls = new JSONArray();
                    int index = 0;
                    for (Tool tool : msg.getTools()) {
                        JSONObject tool_call = new JSONObject();
                        JSONObject function = new JSONObject();
                        function.put("name", tool.getFunction().getName());
                        function.put("arguments", CommonUtil.getJSONObject(tool.getFunction().getArguments()));
                        
                        tool_call.put("index", index);
                        tool_call.put("id", tool.getId());
                        tool_call.put("type", tool.getType());
                        tool_call.put("function", function);
                        if (!message.has("role")) {
                            message.put("role", tool.getRole());
                        }
                        tool_calls.put(tool_call);
                        index++;
                    }
                    message.put("tool_calls", tool_calls);
                    messages.put(message);
                } else if (CommonUtil.isValid(msg.getToolResults())) {
                    // Each tool result becomes its own message with its own role, so two results
                    // add two messages and the Message's role is not used.
                    for (ToolResult toolResult : msg.getToolResults()) {
                        JSONObject newMessage = new JSONObject();
                        newMessage.put("tool_call_id", toolResult.getId());
                        newMessage.put("content", toolResult.getContent());
                        newMessage.put("tool_name", toolResult.getName());
                        newMessage.put("role", toolResult.getRole());
                        messages.put(newMessage);
                    }
                }
            }
        }
        jsonObject.put("messages", messages);
        // Tools are converted as in OllamaImpl, skipping those without a function. Here, though,
        // streaming is not turned off, and tool_choice is read even when there is no tools list.
        if (reading.getTools() != null) {
            JSONArray toolsArray = new JSONArray();
            for (Tool tool : reading.getTools()) {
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
        }
        if (reading.getToolChoice() != null) {
            ToolChoice choice = reading.getToolChoice();
            // The first listed function decides: an empty list means auto, none or auto go as
            // strings, and any other name goes as a function object.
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
        // One stop sequence is sent as a string and several as an array.
        List<String> stop = reading.getStopSequences();
        if (stop != null && !stop.isEmpty()) {
            if (stop.size() == 1) {
                jsonObject.put("stop", stop.get(0));  
            } else {
                jsonObject.put("stop", new JSONArray(stop));
            }
        }
        // json_object matches in any letter case but json_schema only exactly, and json_schema
        // sends the schema itself as the format.
        if (reading.getResponseFormatType() != null) {
            String formatType = reading.getResponseFormatType();
            if (formatType.equalsIgnoreCase("json_object")) {
                jsonObject.put("format", "json");
            }
            if (reading.getResponseFormatType().equals("json_schema")) {
                jsonObject.put("format", reading.getResponseFormatSchema());
            }
        }
        
        return jsonObject;
    } 
    
    /**
     * Embedding requests are always posted with streaming off and are parsed by the embedding
     * parser.
     */
    public static EmbedGeneration generateEmbeddings(Reading reading, CallConfiguration configuration) throws AIException {
        HashMap<String, Object> responseMap = AINetworkClientImpl.postRequest(configuration, getEmbeddingsJOSNObject(reading), false);
        return OllamaEmbedGenerationImpl.getResponse(responseMap);
    }

    private static JSONObject getEmbeddingsJOSNObject(Reading reading) {
        JSONObject embedBody = new JSONObject();
        // Text and model are both required, and text is checked first.
        if (reading.getText() == null) {
            throw new IllegalStateException("Text cannot be null");
        }
        if (reading.getModel() == null) {
            throw new IllegalStateException("Model cannot be null");
        }

        // Text given as a JSON array is embedded by its first element
        String text = "";
        try {
            JSONArray textArray = new JSONArray(reading.getText());
            // ["a","b"] sends "a". If the first element is not a string, as in [1], the whole
            // text is sent. "[]" has no element 0, so the text "[]" itself is sent.
            text = (String) textArray.get(0);
        } catch (JSONException | ClassCastException jse) {
            // Plain text such as hello is not an array, so it is sent unchanged.
            LOGGER.log(Level.INFO, "Not a valid json array in reading text");
            text = reading.getText();
        }

        // The body holds only the model and the prompt.
        embedBody.put("model", reading.getModel());
        embedBody.put("prompt", text);
        return embedBody;
    }

        
}
