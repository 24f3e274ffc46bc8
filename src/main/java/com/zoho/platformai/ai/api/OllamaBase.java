/*
 * Declares every operation an Ollama provider offers, from text, chat, image and embedding
 * generation to file upload and fine-tuning jobs, and keeps the state the implementations share.
 * The configuration, token and handler supplier are fixed in the constructor. The organization id
 * and the stream parser are mutable fields that stay null until something sets them. Every
 * operation reports failure through AIException.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.Configuration;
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
import com.zoho.platformai.ai.stream.StreamResponseHandler;

import java.io.InputStream;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the Ollama provider: its settings, token and stream handler, the stream parser of the
 * last body built, and the operations a provider offers.
 */
public abstract class OllamaBase {

    protected final Configuration configuration;
    protected final Authorization accessToken;
    protected final Supplier<StreamResponseHandler> streamResponseHandlerSupplier;
    /**
     * This class neither sets nor reads this field; that is left to subclasses.
     */
    protected String organizationId;
    /**
     * There is one parser per instance. Each setStreamResponseParserFn call replaces the previous
     * one, and getStreamResponseParserFn returns null until the first call. The parser maps a
     * JSONArray to another JSONArray.
     */
    protected Function<JSONArray, JSONArray> streamResponseParserFn;

    protected OllamaBase(Configuration configuration, Authorization accessToken, Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        this.configuration = configuration;
        this.accessToken = accessToken;
        this.streamResponseHandlerSupplier = streamResponseHandlerSupplier;
    }

    public Supplier<StreamResponseHandler> getStreamResponseHandlerSupplier() {
        return streamResponseHandlerSupplier;
    }

    public Function<JSONArray, JSONArray> getStreamResponseParserFn() {
        return streamResponseParserFn;
    }

    public void setStreamResponseParserFn(Function<JSONArray, JSONArray> streamResponseParserFn) {
        this.streamResponseParserFn = streamResponseParserFn;
    }

    /**
     * Lists the models the provider serves, wrapped in a ResponseList.
     */
    public abstract ResponseList<AIModel> getModels() throws AIException;

    public abstract TextGeneration generateTexts(Reading reading) throws AIException;

    public abstract TextGeneration generateSummarize(Reading reading) throws AIException;

    public abstract ImageGeneration generateImages(Reading reading) throws AIException;

    public abstract TextGeneration generateChats(Reading reading) throws AIException;

    /**
     * Takes a ChatReading, as generatePromptChats does, while the other generation methods take a
     * Reading.
     */
    public abstract TextGeneration verifyKey(ChatReading reading) throws AIException;

    public abstract TextGeneration generatePromptChats(ChatReading reading) throws AIException;

    public abstract TextGeneration generateBatch(Reading reading) throws AIException;

    public abstract TextGeneration generateAnswer(Reading reading) throws AIException;

    public abstract TextGeneration generateInsights(Reading reading) throws AIException;

    /**
     * This is the only operation that is given a raw JSONObject rather than a typed request.
     */
    public abstract TokenGeneration generateTokens(JSONObject genTokenObj) throws AIException;

    public abstract EmbedGeneration generateEmbeddings(Reading reading) throws AIException;

    /**
     * uploadFile, submitAIJob and the methods below that take a fine-tuning id cover files and
     * fine-tuning jobs. A job is submitted from an AIFineTune, and after that it is fetched,
     * followed through its events or cancelled by its id.
     */
    public abstract AIFile uploadFile(AIFile aiFile) throws AIException;

    public abstract AIJob submitAIJob(AIFineTune fineTune) throws AIException;

    public abstract AIJob getAIJob(String fineTuningId) throws AIException;

    /**
     * Returns the raw stream of a file's content, unlike the other operations, which return model
     * objects.
     */
    public abstract InputStream getFileContent(String fileId) throws AIException;

    public abstract AIJobEvent getAIJobEvent(String fineTuningId) throws AIException;

    public abstract AIJob cancelAIJob(String fineTuningId) throws AIException;

    public abstract TextGeneration generateEmailActions(Reading reading) throws AIException;

    public abstract TextGeneration callWritingAssistant(Reading reading) throws AIException;

    public abstract TextGeneration generateNAL(Reading reading) throws AIException;
}
