/*
 * Computes MD5 digests and returns them as 32 lower-case hex characters. The Path form opens the
 * file, hashes it through the stream form, then closes it, wrapping any IOException in
 * UncheckedIOException. The stream form reads to the end in 8 KB chunks and leaves the stream
 * open.
 */
package com.zoho.stratus.sdk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 checksums as lower-case hex.
 */
public final class Md5 {

    private Md5() {
    }

    public static String hex(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            return hex(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Of what the stream holds up to its end; the caller closes it. */
    public static String hex(InputStream in) throws IOException {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md5.update(buffer, 0, n);
            }
            return HexFormat.of().formatHex(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE platform must provide MD5, so this branch is not reached on a
            // conforming runtime.
            throw new IllegalStateException(e);
        }
    }
}
