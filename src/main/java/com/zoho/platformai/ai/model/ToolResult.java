package com.zoho.platformai.ai.model;

import lombok.Getter;
import lombok.Setter;

/**
 * The result of a tool call, sent back to the model.
 */
@Getter
@Setter
public class ToolResult {
    private String id;
    private String name;
    private String role;
    private String content;
}
