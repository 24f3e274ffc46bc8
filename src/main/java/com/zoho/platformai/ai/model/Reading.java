package com.zoho.platformai.ai.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONObject;

/**
 * A request to a provider: the prompt text, the model and the generation settings. A null
 * setting is left out of the request body, so the provider's default applies.
 */
@Getter
@Setter
public class Reading {
    private String text;
    private String model;
    private Float temperature;
    private Integer max_tokens;
    private Float top_p;
    private Float top_k;
    private int variations;
    private Integer seed;
    private boolean stream;
    private String userIdentifier;
    private List<Tool> tools;
    private ToolChoice toolChoice;
    private List<String> stopSequences;
    private String format;
    private String responseFormatType;
    private JSONObject responseFormatSchema;
    private Integer dimensions;
    // image settings
    private String size;
    private Integer quality;
    private String style;
    private String background;
    private String outputFormat;
    private Integer outputCompression;
    private String moderation;
}
