package com.zoho.log360.casb.crps.proxy.mcp.auth;

import org.json.JSONObject;

/**
 * Per-policy redaction configuration, read from the {@code actionConfig} block of a policy
 * document:
 * <pre>
 * "actionConfig": { "redactText": "[redacted]", "redactToolInput": true, "redactToolOutput": true }
 * </pre>
 * Absent fields default to redaction on for both sides with empty replacement text.
 * {@link #DEFAULT} applies when a policy carries no actionConfig block.
 */
public record PolicyRedaction(String text, boolean toolInput, boolean toolOutput) {

    private static final String KEY_TEXT = "redactText";
    private static final String KEY_TOOL_INPUT = "redactToolInput";
    private static final String KEY_TOOL_OUTPUT = "redactToolOutput";

    /** Redact both tool input and tool output, with empty replacement text. */
    public static final PolicyRedaction DEFAULT = new PolicyRedaction("", true, true);

    /** From a policy's actionConfig block; {@link #DEFAULT} when the block is absent. */
    public static PolicyRedaction fromActionConfig(JSONObject actionConfig) {
        // DEFAULT is returned only for a missing block. A present block defaults each absent field
        // on its own, so an empty {} behaves like DEFAULT.
        if (actionConfig == null) return DEFAULT;
        return new PolicyRedaction(
                actionConfig.optString(KEY_TEXT, ""),
                actionConfig.optBoolean(KEY_TOOL_INPUT, true),
                actionConfig.optBoolean(KEY_TOOL_OUTPUT, true));
    }

    /** Whether this policy redacts the given side (request = tool input, response = tool output). */
    public boolean rewrites(boolean requestSide) {
        // true selects toolInput (the request side), false selects toolOutput (the response side).
        return requestSide ? toolInput : toolOutput;
    }
}
