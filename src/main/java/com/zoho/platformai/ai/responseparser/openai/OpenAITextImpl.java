/*
 * One chat answer choice, with Lombok getters and setters for its role, content, finish reason and
 * tool calls. getData and toString both give only the content, so the other fields are read
 * through their own getters.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.Tool;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One choice of a chat answer.
 */
@Getter
@Setter
public class OpenAITextImpl implements Text {
    private String role;
    private String content;
    private String finish_reason;
    private List<Tool> tool_calls;

    @Override
    public String getData() {
        return content;
    }

    @Override
    public String toString() {
        return content;
    }
}
