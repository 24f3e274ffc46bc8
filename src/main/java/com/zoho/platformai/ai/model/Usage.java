/*
 * Token counts of one call; the parsers pass the total as the provider sent it.
 */
package com.zoho.platformai.ai.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Token counts of one call.
 */
@Getter
@AllArgsConstructor
public class Usage {
    private int prompt_tokens;
    private int completion_tokens;
    private int total_tokens;
}
