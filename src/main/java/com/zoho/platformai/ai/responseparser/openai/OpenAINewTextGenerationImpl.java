/*
 * A whole chat answer goes through checkError and getResponse(JSONObject), which reads choices,
 * tool calls, model and usage into text objects. For streams, processStreamChunk turns raw lines
 * into chunk events built by streamEvent and usage, helpers the Ollama parser also uses for its
 * NDJSON lines. An object {"stream":true,"data":[events]} is joined by joinStreamEvents into the
 * chat completion shape. It is then parsed on the same path as a whole answer, so both kinds
 * produce the same TextGeneration fields.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.FunctionImpl;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TextGenerationImpl;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.model.ToolImpl;
import com.zoho.platformai.ai.model.Usage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses an OpenAI chat answer, whole or streamed. A stream's raw lines become chunk events
 * {"event":"generate","data":{"results":[{"index":0,"content":...}]},"metadata":{finish_reason, model, usage}},
 * and the events of a whole stream are joined back into one answer.
 */
public class OpenAINewTextGenerationImpl extends TextGenerationImpl {

    private static final Logger LOGGER = Logger.getLogger(OpenAINewTextGenerationImpl.class.getName());

    /**
     * Checks the raw answer map before parsing its "response" text, so provider errors surface as
     * AIAPIException.
     */
    public static TextGeneration getResponse(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
        OpenAIErrorUtil.checkError(responseMap);
        return getResponse(new JSONObject(String.valueOf(responseMap.get("response"))));
    }

    /**
     * Builds the text generation from a chat completion object, or from {"stream":true,"data":[events]}.
     */
    public static TextGeneration getResponse(JSONObject responseObj) {
        OpenAINewTextGenerationImpl textGeneration = new OpenAINewTextGenerationImpl();
        // A joined stream has no object field of its own, so it is marked as streamed and labelled
        // "stream.chunk"; otherwise object is copied from the answer.
        if (responseObj.optBoolean("stream")) {
            // Replaces the input with the joined chat shape, so the code below reads both kinds
            // alike.
            responseObj = joinStreamEvents(responseObj.getJSONArray("data"));
            textGeneration.setStream(true);
            textGeneration.setObject("stream.chunk");
        } else {
            textGeneration.setObject(responseObj.optString("object", null));
        }
        List<Text> texts = new ArrayList<>();
        // Absent choices give an empty data list, not null.
        JSONArray choices = responseObj.optJSONArray(PlatformAIConstants.CHOICES);
        for (int i = 0; choices != null && i < choices.length(); i++) {
            JSONObject choice = choices.getJSONObject(i);
            // A choice without a message still yields a text, with null role and content.
            JSONObject message = choice.optJSONObject(PlatformAIConstants.MESSAGE, new JSONObject());
            OpenAITextImpl text = new OpenAITextImpl();
            text.setRole(message.optString(PlatformAIConstants.ROLE, null));
            text.setContent(message.optString(PlatformAIConstants.CONTENT, null));
            // finish_reason sits on the choice, not on the message.
            text.setFinish_reason(choice.optString("finish_reason", null));
            JSONArray toolCalls = message.optJSONArray("tool_calls");
            // An empty or missing tool_calls array leaves tool_calls null rather than an empty
            // list; a joined stream never has tool calls, since its message carries only role and
            // content.
            if (toolCalls != null && !toolCalls.isEmpty()) {
                List<Tool> tools = new ArrayList<>();
                for (int j = 0; j < toolCalls.length(); j++) {
                    JSONObject toolCall = toolCalls.getJSONObject(j);
                    JSONObject functionObj = toolCall.optJSONObject(PlatformAIConstants.FUNCTION, new JSONObject());
                    FunctionImpl function = new FunctionImpl();
                    function.setName(functionObj.optString(PlatformAIConstants.NAME, null));
                    // Arguments stay JSON text; when absent they default to "{}", so callers
                    // parsing them get an empty object.
                    function.setArguments(functionObj.optString("arguments", "{}"));
                    ToolImpl tool = new ToolImpl();
                    tool.setId(toolCall.optString(PlatformAIConstants.ID, null));
                    // Type defaults to the FUNCTION constant when the call omits it.
                    tool.setType(toolCall.optString("type", PlatformAIConstants.FUNCTION));
                    tool.setFunction(function);
                    tools.add(tool);
                }
                text.setTool_calls(tools);
            }
            texts.add(text);
        }
        textGeneration.setData(texts);
        textGeneration.setModel(responseObj.optString(PlatformAIConstants.MODEL, null));
        // Usage is set only when the answer has it, so getUsage can return null; missing counts
        // inside it become 0.
        JSONObject usage = responseObj.optJSONObject(PlatformAIConstants.USAGE);
        if (usage != null) {
            textGeneration.setUsage(new Usage(usage.optInt(PlatformAIConstants.PROMPT_TOKENS), usage.optInt(PlatformAIConstants.COMPLETION_TOKENS), usage.optInt("total_tokens")));
        }
        return textGeneration;
    }

    /**
     * Turns raw stream lines into chunk events: "data: {chunk}" lines of the chat API (choices[0].delta,
     * and the usage-only last chunk) and of the Responses API (output text deltas and the completed
     * response). "data: [DONE]" and lines that are not JSON give no event.
     */
    public static JSONArray processStreamChunk(JSONArray lines) {
        // One event per kept line; skipped and unparsable lines leave no placeholder, so the
        // events array can be shorter than lines.
        JSONArray events = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            String line = lines.optString(i);
            // Only lines with the "data:" prefix count; substring(5) drops exactly those five
            // characters, so the payload may still start with a space, which the parse below
            // trims. The end marker and empty payloads are skipped before parsing.
            if (!line.startsWith("data:") || PlatformAIConstants.STREAM_DONE.equals(line.substring(5)) || line.substring(5).isBlank()) {
                continue;
            }
            try {
                JSONObject chunk = new JSONObject(line.substring(5).trim());
                String content = null;
                String finishReason = null;
                // model and usage are read from the chunk's top level first; a completed Responses
                // event overrides both.
                String model = chunk.optString(PlatformAIConstants.MODEL, null);
                JSONObject usage = chunk.optJSONObject(PlatformAIConstants.USAGE);
                JSONArray choices = chunk.optJSONArray(PlatformAIConstants.CHOICES);
                // Only the first choice is read; other choices in a chunk are ignored.
                if (choices != null && !choices.isEmpty()) {
                    JSONObject choice = choices.getJSONObject(0);
                    // A delta without content, such as a role-only chunk or a tool call delta,
                    // gives null content, so the event has no data.
                    content = choice.optJSONObject(PlatformAIConstants.DELTA, new JSONObject()).optString(PlatformAIConstants.CONTENT, null);
                    // finish_reason stays null until the chunk that ends the choice, where it
                    // holds a value such as "stop".
                    finishReason = choice.optString("finish_reason", null);
                } else if ("response.output_text.delta".equals(chunk.optString("type"))) {
                    // Responses API text deltas carry the text directly in "delta"; when it is
                    // absent, optString gives an empty string, which streamEvent treats as no
                    // text.
                    content = chunk.optString("delta");
                } else if ("response.completed".equals(chunk.optString("type"))) {
                    // getJSONObject throws JSONException when "response" is missing, which the
                    // catch below logs and skips.
                    JSONObject response = chunk.getJSONObject("response");
                    JSONObject responseUsage = response.optJSONObject(PlatformAIConstants.USAGE, new JSONObject());
                    model = response.optString(PlatformAIConstants.MODEL, null);
                    // The completed event has no per-choice finish reason, so STOP's label is
                    // used.
                    finishReason = PlatformAIConstants.FinishReason.STOP.getLabel();
                    // Responses usage names are converted to chat names, so 20 input and 7 output
                    // tokens give prompt 20, completion 7, total 27.
                    usage = usage(responseUsage.optInt("input_tokens"), responseUsage.optInt("output_tokens"));
                } else if (usage == null) {
                    continue;
                }
                events.put(streamEvent(content, finishReason, model, usage));
            } catch (JSONException ex) {
                LOGGER.log(Level.SEVERE, "Not a valid stream chunk :: {0}", line);
            }
        }
        return events;
    }

    /**
     * One chunk event; "data" only when the chunk carries text.
     */
    public static JSONObject streamEvent(String content, String finishReason, String model, JSONObject usage) {
        // Every event is named "generate", whatever its source.
        JSONObject event = new JSONObject().put("event", "generate");
        // Null or empty content gives a metadata-only event, such as the final chunk that carries
        // just finish_reason.
        if (content != null && !content.isEmpty()) {
            event.put("data", new JSONObject().put("object", "stream.chunk")
                    .put("results", new JSONArray().put(new JSONObject().put("index", 0).put(PlatformAIConstants.CONTENT, content))));
        }
        JSONObject metadata = new JSONObject();
        // org.json's put with a null value removes the key, so finish_reason, model and usage
        // appear in metadata only when set; joinStreamEvents relies on this to keep the last real
        // values.
        metadata.put("finish_reason", finishReason);
        metadata.put(PlatformAIConstants.MODEL, model);
        metadata.put(PlatformAIConstants.USAGE, usage);
        return event.put("metadata", metadata);
    }

    /**
     * Builds a chat-style usage object with the total summed, so 12 prompt and 30 completion
     * tokens give a total of 42; the Ollama parser uses it for prompt_eval_count and eval_count.
     */
    public static JSONObject usage(int promptTokens, int completionTokens) {
        return new JSONObject().put(PlatformAIConstants.PROMPT_TOKENS, promptTokens).put(PlatformAIConstants.COMPLETION_TOKENS, completionTokens)
                .put("total_tokens", promptTokens + completionTokens);
    }

    /**
     * Joins the text of the events in order into one assistant message; finish reason, model and
     * usage come from the last event that has them.
     */
    private static JSONObject joinStreamEvents(JSONArray events) {
        // The text of all events is appended in event order; an event without data adds nothing.
        StringBuilder content = new StringBuilder();
        JSONObject choice = new JSONObject().put("index", 0);
        JSONObject response = new JSONObject();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            JSONArray results = event.has("data") ? event.getJSONObject("data").optJSONArray("results") : null;
            if (results != null && !results.isEmpty()) {
                // Only the first result of each event is read, matching the single index 0 result
                // that streamEvent builds.
                content.append(results.getJSONObject(0).optString(PlatformAIConstants.CONTENT));
            }
            JSONObject metadata = event.optJSONObject("metadata", new JSONObject());
            // Each copy overwrites, so the last event holding a key wins; since null values are
            // never stored, earlier values survive later events that lack the key. For example,
            // finish_reason from the final choice chunk and usage from the usage-only chunk after
            // it both end up set.
            copy(metadata, "finish_reason", choice);
            copy(metadata, PlatformAIConstants.MODEL, response);
            copy(metadata, PlatformAIConstants.USAGE, response);
        }
        // The joined message always has role assistant and string content, possibly empty.
        choice.put(PlatformAIConstants.MESSAGE, new JSONObject().put(PlatformAIConstants.ROLE, "assistant").put(PlatformAIConstants.CONTENT, content.toString()));
        // The result has choices, plus model and usage only when some event carried them, which
        // are the fields getResponse reads.
        return response.put(PlatformAIConstants.CHOICES, new JSONArray().put(choice));
    }

    /**
     * Copies a key only when present, so an earlier value is kept otherwise.
     */
    private static void copy(JSONObject from, String key, JSONObject to) {
        if (from.has(key)) {
            to.put(key, from.get(key));
        }
    }
}
