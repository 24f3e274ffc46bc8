package com.zoho.platformai.ai.model;

import java.util.List;

/**
 * A provider's text or chat response: its answers, token usage and model.
 */
public interface TextGeneration {

    List<Text> getData();

    Usage getUsage();

    String getModel();

    boolean isStream();

    String getObject();
}
