package com.zoho.platformai.ai.auth;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The token a provider is called with.
 */
@Getter
@AllArgsConstructor
public class Authorization {
    private String authToken;
}
