package com.zoho.platformai.ai.model;

import java.util.List;

/**
 * One generated answer (a choice or candidate) of a provider response.
 */
public interface Text {

    String getData();

    String getContent();

    String getRole();

    String getFinish_reason();

    List<Tool> getTool_calls();
}
