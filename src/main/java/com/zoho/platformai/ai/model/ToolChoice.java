package com.zoho.platformai.ai.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Which tool the model should call: the first function name, or "auto" or "none".
 */
@Getter
@AllArgsConstructor
public class ToolChoice {
    private FunctionChoice functionChoice;

    @Getter
    @AllArgsConstructor
    public static class FunctionChoice {
        private List<String> functions;
    }
}
