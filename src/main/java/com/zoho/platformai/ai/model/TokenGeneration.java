package com.zoho.platformai.ai.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Token counts of an input and an output text.
 */
@Getter
@Setter
public class TokenGeneration {
    private int inputTokens;
    private int outputTokens;
}
