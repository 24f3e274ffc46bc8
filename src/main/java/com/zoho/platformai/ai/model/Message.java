package com.zoho.platformai.ai.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A chat message: text content, content parts, the tool calls of an assistant turn or tool results.
 */
@Getter
@Setter
public class Message {
    private String role;
    private String content;
    private List<AIMessageContent> contents;
    private List<Tool> tools;
    private List<ToolResult> toolResults;
}
