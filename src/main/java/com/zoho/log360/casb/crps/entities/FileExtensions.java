/*
 * Shared file-name suffixes, each including the leading dot.
 */
package com.zoho.log360.casb.crps.entities;

public final class FileExtensions {
    public static final String ZIP = ".zip";
    public static final String JSON = ".json";
    public static final String MAP = ".map";

    private FileExtensions() {
    }
}
