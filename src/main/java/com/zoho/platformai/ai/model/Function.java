package com.zoho.platformai.ai.model;

import org.json.JSONObject;

/**
 * A function tool: its name, description and JSON-schema parameters; in a call, its arguments as JSON text.
 */
public interface Function {

    String getName();

    String getDescription();

    JSONObject getParameters();

    String getArguments();
}
