/*
 * Wraps a plain answer text in the Text interface. Data, content and toString all return the same
 * text, and the role is fixed as "assistant". Finish reason and tool calls are always null, so
 * callers of the shared interface must expect null from them here.
 */
package com.zoho.platformai.ai.responseparser.zia;

import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.Tool;

import java.util.List;

/**
 * An answer of this package's provider: text only, from the assistant.
 */
public class TextImpl implements Text {

    private final String text;

    public TextImpl(String text) {
        this.text = text;
    }

    @Override
    public String getData() {
        return text;
    }

    @Override
    public String getContent() {
        return text;
    }

    @Override
    public String getRole() {
        return "assistant";
    }

    @Override
    public String getFinish_reason() {
        return null;
    }

    @Override
    public List<Tool> getTool_calls() {
        return null;
    }

    @Override
    public String toString() {
        return text;
    }
}
