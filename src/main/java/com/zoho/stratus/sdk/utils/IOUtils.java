/*
 * Stream helpers built on copy, which moves bytes in 8 KB chunks until end of stream. toByteArray,
 * readFully and toUtf8String all gather the bytes into memory through it. A null input gives
 * EMPTY_BYTE_ARRAY, or an empty string. None of these methods close the streams they read or
 * write.
 */
package com.zoho.stratus.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers. A null stream reads as empty.
 */
public final class IOUtils {

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private static final int BUFFER_SIZE = 8192;

    private IOUtils() {
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        if (in == null) {
            // This is the single shared array, not a new one, so callers must not write into it.
            return EMPTY_BYTE_ARRAY;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    public static byte[] readFully(InputStream in) throws IOException {
        return toByteArray(in);
    }

    public static String toUtf8String(InputStream in) throws IOException {
        return new String(toByteArray(in), StandardCharsets.UTF_8);
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static InputStream empty() {
        return InputStream.nullInputStream();
    }
}
