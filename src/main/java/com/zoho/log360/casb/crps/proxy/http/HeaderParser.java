/*
 * Pulls the download file name out of a Content-Disposition header, returning null unless the
 * first directive is attachment or no file name is found.
 */
package com.zoho.log360.casb.crps.proxy.http;

import lombok.experimental.UtilityClass;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@UtilityClass
public class HeaderParser {

    /**
     * Accepts both the filename*=UTF-8'' form and plain filename=, with optional quotes, stopping
     * at a quote, semicolon or line break; whichever appears first in the header wins.
     */
    private final Pattern FILENAME_PATTERN = Pattern.compile("(?:filename\\*=UTF-8''|filename=)\"?([^\";\r\n]*)\"?");

    public String extractDownloadFilename(String contentDisposition) {
        // The check is case-sensitive after trimming, so "Attachment; filename=a.txt" yields null.
        if (Objects.isNull(contentDisposition) || !"attachment".equals(contentDisposition.split(";")[0].trim())) {
            return null; // Return null if not an attachment
        }

        return Optional.of(contentDisposition)
                .map(FILENAME_PATTERN::matcher)
                .filter(Matcher::find)
                .map(m -> m.group(1))
                .map(filename -> {
                    try {
                        // Percent-decodes the name; URLDecoder also turns '+' into a space.
                        return URLDecoder.decode(filename, StandardCharsets.UTF_8);
                    } catch (IllegalArgumentException e) {
                        return filename;
                    }
                })
                .orElse(null);
    }

}
