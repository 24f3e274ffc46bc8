/*
 * Static helpers that treat null as empty or blank instead of throwing, plus Base64 encoding and a
 * splitter that trims and drops empty parts.
 */
package com.zoho.stratus.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * String checks and conversions used across the SDK.
 */
public final class Strings {

    private Strings() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean notEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    public static boolean hasLength(CharSequence value) {
        return value != null && value.length() > 0;
    }

    public static boolean isBlank(CharSequence value) {
        // Text made only of whitespace counts as blank, as String.isBlank defines it.
        return value == null || value.toString().isBlank();
    }

    public static String toBase64(byte[] data) {
        // Standard Base64 with padding; a null array gives null back.
        return data == null ? null : new String(Base64.getEncoder().encode(data), StandardCharsets.UTF_8);
    }

    /**
     * Splits on the separator, trimming each part and dropping empty ones.
     */
    public static List<String> slicer(String value, char separator) {
        List<String> parts = new ArrayList<>();
        if (value == null) {
            return parts;
        }
        int start = 0;
        // The loop runs one step past the end so the last part is also flushed. For example, " a,
        // ,b ,," split on ',' gives [a, b].
        for (int i = 0; i <= value.length(); i++) {
            if (i == value.length() || value.charAt(i) == separator) {
                String part = value.substring(start, i).trim();
                if (!part.isEmpty()) {
                    parts.add(part);
                }
                start = i + 1;
            }
        }
        return parts;
    }
}
