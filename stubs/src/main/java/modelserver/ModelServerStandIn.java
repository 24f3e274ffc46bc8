/*
 * Stand-in for an AI model server (Ollama, an OpenAI-style API and Google PaLM), which cannot run
 * here: no model weights can be fetched. It binds 127.0.0.1 and answers the calls platformai sends,
 * computing each answer from the request: the reply repeats the last user message ("You said:
 * ..."), cut at the first stop sequence or after the maximum number of tokens, or, when JSON is
 * asked for, wraps it in a JSON object; with tools, it calls the chosen function with arguments
 * taken from the prompt (its first number for number parameters, its last capitalised word, or
 * else its last word, for the others). Tokens are
 * counted as words and punctuation marks. Embeddings are word-hashed vectors, normalised, so the
 * same words give the same vector. Streams come in pieces of six characters: NDJSON for Ollama,
 * server-sent events for the OpenAI-style paths. A model not in its list gets each API's 404 error.
 *
 * Paths: POST /api/chat, /api/embeddings (Ollama); /v1/chat/completions, /v1/responses,
 * /v1/embeddings (OpenAI style); /v1beta2/models/{model}:generateText, :generateMessage,
 * :countMessageTokens (PaLM).
 * Run: java -cp 'app/target/lib/*' modelserver.ModelServerStandIn [settings file]; the settings
 * (default resources/properties/platformai.properties) give modelserver.port and modelserver.models.
 */
package modelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelServerStandIn {

    private static final Pattern TOKEN = Pattern.compile("\\w+|[^\\w\\s]");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:\\.\\d+)?");
    private static final int PIECE = 6;

    private final Set<String> models;

    private ModelServerStandIn(Set<String> models) {
        this.models = models;
    }

    public static HttpServer start(int port, Set<String> models) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ModelServerStandIn(models)::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(Path.of(args.length > 0 ? args[0] : "resources/properties/platformai.properties"))) {
            settings.load(in);
        }
        int port = Integer.parseInt(settings.getProperty("modelserver.port"));
        start(port, Set.of(settings.getProperty("modelserver.models").split("\\s*,\\s*")));
        System.out.println("Model server stand-in on http://127.0.0.1:" + port);
    }

    /** The reply computed from a request: its text or tool call, finish reason and token counts. */
    private static final class Answer {
        String text;
        String finish = "stop";
        JSONObject toolCall;
        int promptTokens;
        int completionTokens;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String model = path.contains(":") ? path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf(':')) : request.optString("model");
            if (!models.contains(model)) {
                modelNotFound(exchange, path, model);
            } else if (path.equals("/api/chat")) {
                ollamaChat(exchange, request, model);
            } else if (path.equals("/api/embeddings")) {
                // The vector here always has 64 dimensions, whereas Ollama returns an embedding
                // whose length is set by the model.
                send(exchange, 200, new JSONObject().put("embedding", embed(request.getString("prompt"), 64)));
            } else if (path.equals("/v1/chat/completions")) {
                openAIChat(exchange, request, model);
            } else if (path.equals("/v1/responses")) {
                responses(exchange, request, model);
            } else if (path.equals("/v1/embeddings")) {
                // The default of 64 dimensions differs from OpenAI, where the default is the
                // model's own size. Input given as arrays of token numbers, which OpenAI accepts,
                // fails here in getString and gets a 400.
                JSONArray input = request.optJSONArray("input", new JSONArray().put(request.optString("input")));
                JSONArray data = new JSONArray();
                int tokens = 0;
                for (int i = 0; i < input.length(); i++) {
                    data.put(new JSONObject().put("object", "embedding").put("index", i).put("embedding", embed(input.getString(i), request.optInt("dimensions", 64))));
                    tokens += tokens(input.getString(i));
                }
                send(exchange, 200, new JSONObject().put("object", "list").put("data", data).put("model", model)
                        .put("usage", new JSONObject().put("prompt_tokens", tokens).put("total_tokens", tokens)));
            } else if (path.endsWith(":countMessageTokens")) {
                send(exchange, 200, new JSONObject().put("tokenCount", tokens(palmPrompt(request))));
            } else if (path.endsWith(":generateText") || path.endsWith(":generateMessage")) {
                palm(exchange, request, model);
            } else {
                send(exchange, 404, new JSONObject().put("error", "no such path: " + path));
            }
        } catch (RuntimeException ex) {
            send(exchange, 400, new JSONObject().put("error", new JSONObject().put("message", String.valueOf(ex.getMessage())).put("type", "invalid_request_error")));
        }
    }

    private static void modelNotFound(HttpExchange exchange, String path, String model) throws IOException {
        if (path.startsWith("/api/")) {
            send(exchange, 404, new JSONObject().put("error", "model \"" + model + "\" not found, try pulling it first"));
        } else if (path.startsWith("/v1/")) {
            send(exchange, 404, new JSONObject().put("error", new JSONObject().put("message", "The model `" + model + "` does not exist or you do not have access to it.")
                    .put("type", "invalid_request_error").put("code", "model_not_found")));
        } else {
            send(exchange, 404, new JSONObject().put("error", new JSONObject().put("code", 404).put("message", "models/" + model + " is not found").put("status", "NOT_FOUND")));
        }
    }

    /**
     * The reply to a conversation: all message texts count as prompt tokens, the last user message is answered.
     */
    private static Answer answer(List<String> texts, String lastUser, JSONObject request) {
        Answer answer = new Answer();
        answer.promptTokens = texts.stream().mapToInt(ModelServerStandIn::tokens).sum();
        JSONArray tools = request.optJSONArray("tools");
        Object toolChoice = request.opt("tool_choice");
        // Any non-empty tools list makes this stub answer with a call unless tool_choice is
        // "none". Under OpenAI's default "auto", the model may reply with text instead. A
        // tool_choice of "required" here just takes the first tool.
        if (tools != null && !tools.isEmpty() && !"none".equals(toolChoice)) {
            JSONObject chosen = toolChoice instanceof JSONObject ? ((JSONObject) toolChoice).optJSONObject("function", (JSONObject) toolChoice) : null;
            JSONObject function = tools.getJSONObject(0).optJSONObject("function", tools.getJSONObject(0));
            for (int i = 0; chosen != null && i < tools.length(); i++) {
                JSONObject candidate = tools.getJSONObject(i).optJSONObject("function", tools.getJSONObject(i));
                if (candidate.optString("name").equals(chosen.optString("name"))) {
                    function = candidate;
                }
            }
            answer.toolCall = new JSONObject().put("name", function.getString("name")).put("arguments", arguments(function, lastUser));
            answer.completionTokens = tokens(answer.toolCall.toString());
            answer.finish = "tool_calls";
            return answer;
        }
        String text = "You said: " + lastUser;
        Object stop = request.opt("stop");
        // Only the "stop" key is read, so a PaLM request's stopSequences are ignored here, unlike
        // the PaLM API, which ends the text at them.
        JSONArray stops = stop instanceof JSONArray ? (JSONArray) stop : new JSONArray().put(stop == null ? "" : stop);
        for (int i = 0; i < stops.length(); i++) {
            int at = stops.getString(i).isEmpty() ? -1 : text.indexOf(stops.getString(i));
            if (at >= 0) {
                text = text.substring(0, at);
            }
        }
        int maxTokens = -1;
        for (String key : new String[]{"max_tokens", "max_completion_tokens", "max_output_tokens", "maxOutputTokens"}) {
            maxTokens = request.has(key) ? request.getInt(key) : maxTokens;
        }
        Matcher token = TOKEN.matcher(text);
        for (int count = 0; maxTokens >= 0 && token.find(); count++) {
            if (count == maxTokens) {
                text = text.substring(0, token.start()).trim();
                answer.finish = "length";
                break;
            }
        }
        Object format = request.opt("format");
        JSONObject responseFormat = request.optJSONObject("response_format", new JSONObject());
        if (format != null || responseFormat.optString("type").startsWith("json")) {
            text = new JSONObject().put("you_said", text.substring(Math.min(text.length(), "You said: ".length()))).toString();
        }
        answer.text = text;
        answer.completionTokens = tokens(text);
        return answer;
    }

    /** Each parameter of the function from the prompt: its first number for a number, else its last capitalised word, or its last word. */
    private static JSONObject arguments(JSONObject function, String prompt) {
        JSONObject arguments = new JSONObject();
        JSONObject properties = function.optJSONObject("parameters", new JSONObject()).optJSONObject("properties", new JSONObject());
        String[] words = prompt.replaceAll("[^\\p{L}\\p{N}\\s-]", " ").trim().split("\\s+");
        String word = words[words.length - 1];
        for (int i = 1; i < words.length; i++) {
            word = Character.isUpperCase(words[i].codePointAt(0)) ? words[i] : word;
        }
        Matcher number = NUMBER.matcher(prompt);
        for (String name : properties.keySet()) {
            String type = properties.getJSONObject(name).optString("type");
            if ((type.equals("number") || type.equals("integer")) && number.find(0)) {
                arguments.put(name, type.equals("integer") ? (Object) Long.parseLong(number.group().split("\\.")[0]) : Double.parseDouble(number.group()));
            } else {
                arguments.put(name, word);
            }
        }
        return arguments;
    }

    /** Texts of chat messages; content may be a string or a list of parts with text. */
    private static List<String> texts(JSONArray messages, String[] lastUser) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            Object content = message.opt("content");
            StringBuilder text = new StringBuilder(content instanceof String ? (String) content : "");
            for (int j = 0; content instanceof JSONArray && j < ((JSONArray) content).length(); j++) {
                text.append(((JSONArray) content).getJSONObject(j).optString("text"));
            }
            texts.add(text.toString());
            if ("user".equals(message.optString("role"))) {
                lastUser[0] = text.toString();
            }
        }
        return texts;
    }

    private static void ollamaChat(HttpExchange exchange, JSONObject request, String model) throws IOException {
        String[] lastUser = {""};
        Answer answer = answer(texts(request.optJSONArray("messages"), lastUser), lastUser[0], request);
        JSONObject message = new JSONObject().put("role", "assistant").put("content", answer.text == null ? "" : answer.text);
        if (answer.toolCall != null) {
            message.put("tool_calls", new JSONArray().put(new JSONObject().put("function", answer.toolCall)));
        }
        JSONObject done = new JSONObject().put("model", model).put("created_at", java.time.Instant.now().toString()).put("message", message)
                .put("done", true).put("done_reason", answer.toolCall != null ? "stop" : answer.finish)
                .put("prompt_eval_count", answer.promptTokens).put("eval_count", answer.completionTokens);
        if (!request.optBoolean("stream", true)) {
            send(exchange, 200, done);
            return;
        }
        List<String> lines = new ArrayList<>();
        for (String piece : pieces(answer.text)) {
            lines.add(new JSONObject().put("model", model).put("created_at", done.get("created_at"))
                    .put("message", new JSONObject().put("role", "assistant").put("content", piece)).put("done", false).toString());
        }
        if (answer.toolCall == null) {
            message.put("content", "");
        }
        lines.add(done.toString());
        stream(exchange, "application/x-ndjson", lines);
    }

    private static void openAIChat(HttpExchange exchange, JSONObject request, String model) throws IOException {
        String[] lastUser = {""};
        Answer answer = answer(texts(request.optJSONArray("messages"), lastUser), lastUser[0], request);
        String id = "chatcmpl-" + Long.toHexString(System.nanoTime());
        long created = System.currentTimeMillis() / 1000;
        JSONObject usage = new JSONObject().put("prompt_tokens", answer.promptTokens).put("completion_tokens", answer.completionTokens)
                .put("total_tokens", answer.promptTokens + answer.completionTokens);
        JSONObject message = new JSONObject().put("role", "assistant").put("content", answer.text == null ? JSONObject.NULL : answer.text);
        if (answer.toolCall != null) {
            message.put("tool_calls", new JSONArray().put(new JSONObject().put("id", "call_" + id.substring(9)).put("type", "function")
                    .put("function", new JSONObject().put("name", answer.toolCall.get("name")).put("arguments", answer.toolCall.get("arguments").toString()))));
        }
        if (!request.optBoolean("stream")) {
            send(exchange, 200, new JSONObject().put("id", id).put("object", "chat.completion").put("created", created).put("model", model)
                    .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message).put("finish_reason", answer.finish))).put("usage", usage));
            return;
        }
        List<String> lines = new ArrayList<>();
        // Unlike OpenAI's stream, no chunk here carries the role "assistant" in its delta. The
        // streamed tool_calls entries also lack the per-call index that OpenAI includes.
        List<JSONObject> deltas = new ArrayList<>();
        for (String piece : pieces(answer.text)) {
            deltas.add(new JSONObject().put("content", piece));
        }
        if (answer.toolCall != null) {
            deltas.add(new JSONObject().put("tool_calls", message.getJSONArray("tool_calls")));
        }
        deltas.add(new JSONObject());
        for (int i = 0; i < deltas.size(); i++) {
            JSONObject choice = new JSONObject().put("index", 0).put("delta", deltas.get(i)).put("finish_reason", i == deltas.size() - 1 ? answer.finish : JSONObject.NULL);
            lines.add("data: " + new JSONObject().put("id", id).put("object", "chat.completion.chunk").put("created", created).put("model", model)
                    .put("choices", new JSONArray().put(choice)));
        }
        if (request.optJSONObject("stream_options", new JSONObject()).optBoolean("include_usage")) {
            lines.add("data: " + new JSONObject().put("id", id).put("object", "chat.completion.chunk").put("created", created).put("model", model)
                    .put("choices", new JSONArray()).put("usage", usage));
        }
        lines.add("data: [DONE]");
        stream(exchange, "text/event-stream", lines);
    }

    private static void responses(HttpExchange exchange, JSONObject request, String model) throws IOException {
        String[] lastUser = {""};
        List<String> texts = texts(request.optJSONArray("input"), lastUser);
        texts.add(request.optString("instructions"));
        Answer answer = answer(texts, lastUser[0], request);
        JSONObject output = answer.toolCall != null
                ? new JSONObject().put("type", "function_call").put("call_id", "call_" + Long.toHexString(System.nanoTime()))
                        .put("name", answer.toolCall.get("name")).put("arguments", answer.toolCall.get("arguments").toString())
                : new JSONObject().put("type", "message").put("role", "assistant").put("status", "completed")
                        .put("content", new JSONArray().put(new JSONObject().put("type", "output_text").put("text", answer.text)));
        JSONObject response = new JSONObject().put("id", "resp_" + Long.toHexString(System.nanoTime())).put("object", "response").put("model", model)
                .put("status", "length".equals(answer.finish) ? "incomplete" : "completed").put("output", new JSONArray().put(output))
                .put("usage", new JSONObject().put("input_tokens", answer.promptTokens).put("output_tokens", answer.completionTokens)
                        .put("total_tokens", answer.promptTokens + answer.completionTokens));
        if (!request.optBoolean("stream")) {
            send(exchange, 200, response);
            return;
        }
        // The Responses API streams more events than these two, such as response.created before
        // the first delta and a sequence number on each event, and it streams function-call
        // arguments. A tool call here sends only response.completed, because its text is null and
        // gives no pieces.
        List<String> lines = new ArrayList<>();
        for (String piece : pieces(answer.text)) {
            lines.add("event: response.output_text.delta");
            lines.add("data: " + new JSONObject().put("type", "response.output_text.delta").put("delta", piece));
        }
        lines.add("event: response.completed");
        lines.add("data: " + new JSONObject().put("type", "response.completed").put("response", response));
        stream(exchange, "text/event-stream", lines);
    }

    private static String palmPrompt(JSONObject request) {
        JSONObject prompt = request.getJSONObject("prompt");
        JSONArray messages = prompt.optJSONArray("messages", new JSONArray());
        // Only the prompt text or the last message's content is read, so countMessageTokens counts
        // just that message here. PaLM counts the whole prompt, including context and examples.
        return prompt.has("text") ? prompt.getString("text") : messages.getJSONObject(messages.length() - 1).getString("content");
    }

    private static void palm(HttpExchange exchange, JSONObject request, String model) throws IOException {
        String prompt = palmPrompt(request);
        Answer answer = answer(List.of(prompt), prompt, request);
        // Both PaLM methods get one body shape here, with content parts and usageMetadata. In the
        // PaLM API, generateText returns candidates holding an "output" string, and
        // generateMessage returns candidates with author and content alongside the messages.
        send(exchange, 200, new JSONObject().put("modelVersion", model)
                .put("candidates", new JSONArray().put(new JSONObject().put("finishReason", "length".equals(answer.finish) ? "MAX_TOKENS" : "STOP")
                        .put("content", new JSONObject().put("role", "model").put("parts", new JSONArray().put(new JSONObject().put("text", answer.text))))))
                .put("usageMetadata", new JSONObject().put("promptTokenCount", answer.promptTokens).put("candidatesTokenCount", answer.completionTokens)
                        .put("totalTokenCount", answer.promptTokens + answer.completionTokens)));
    }

    private static int tokens(String text) {
        return (int) TOKEN.matcher(text).results().count();
    }

    private static List<String> pieces(String text) {
        List<String> pieces = new ArrayList<>();
        for (int i = 0; text != null && i < text.length(); i += PIECE) {
            pieces.add(text.substring(i, Math.min(text.length(), i + PIECE)));
        }
        return pieces;
    }

    /** Each lower-cased word adds plus or minus one to the dimension its hash picks; the vector is then normalised. */
    private static JSONArray embed(String text, int dimensions) {
        double[] vector = new double[dimensions];
        for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                int hash = word.hashCode() * 0x9E3779B1;
                vector[Math.floorMod(hash >>> 8, dimensions)] += (hash & 1) == 0 ? 1 : -1;
            }
        }
        double norm = Math.sqrt(java.util.Arrays.stream(vector).map(x -> x * x).sum());
        JSONArray embedding = new JSONArray();
        for (double x : vector) {
            embedding.put(norm == 0 ? 0 : x / norm);
        }
        return embedding;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void stream(HttpExchange exchange, String contentType, List<String> lines) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (String line : lines) {
                out.write((line + (contentType.equals("text/event-stream") && line.startsWith("data:") ? "\n\n" : "\n")).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }
}
