package com.zoho.platformai.ai.pii;

/**
 * Masks personal data in a prompt and puts it back in the answer, whole or chunk by chunk.
 */
public interface PIIResponseHandler {

    String maskPII(String text);

    String unmaskPII(String text);

    String unmaskStream(String chunk);
}
