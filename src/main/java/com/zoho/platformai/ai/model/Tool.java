package com.zoho.platformai.ai.model;

/**
 * A tool offered to the model, or a tool call the model made.
 */
public interface Tool {

    String getId();

    String getType();

    String getRole();

    Function getFunction();
}
