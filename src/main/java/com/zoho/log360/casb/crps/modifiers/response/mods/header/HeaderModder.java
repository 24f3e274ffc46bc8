package com.zoho.log360.casb.crps.modifiers.response.mods.header;

import com.zoho.log360.casb.crps.modifiers.url.Proxifier;
import com.zoho.log360.casb.crps.modifiers.url.ProxifySource;
import com.zoho.log360.casb.crps.modifiers.url.ProxifyType;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.util.AsciiString;

import java.util.List;

/**
 * Performs header-level rewriting for response headers, converting all specified headers
 * (e.g., `Location`, `Refresh`, `Link`, `Set-Cookie`) so they point back to the proxy domain.
 */
public class HeaderModder {
    private final Proxifier proxifier;
    private final HttpHeaders headers;

    /**
     * Iterates over the given headers and rewrites their values to proxify relevant URLs
     * (via the {@link Proxifier}).
     *
     * @param headerSources the list of headers to modify
     * @return this {@code HeaderModder} instance for chaining
     */
    public HeaderModder proxifyHeaders(List<ProxifySource<AsciiString>> headerSources) {
        for (ProxifySource<AsciiString> headerSource : headerSources) {
            AsciiString name = headerSource.source();
            // Absent headers yield an empty list and are skipped, so no empty header is ever
            // added.
            List<String> values = headers.getAll(name);
            if (values.isEmpty()) continue;

            ProxifyType type = headerSource.type();

            // Several CSP headers are merged and written back as one: "a" and "b" become a single
            // "a; b". The merged value is proxified once, without a header label.
            if(name.toString().equalsIgnoreCase("content-security-policy")) {
                String mergedCsp = String.join("; ", values);
                String proxifiedCsp = proxifier.proxify(mergedCsp, type);
                headers.set(name, proxifiedCsp);
                continue;
            }

            // Each value is proxified on its own, labelled with the lower-cased header name, e.g.
            // "set-cookie".
            List<String> proxifiedValues = values.stream()
                    .map(val -> proxifier.proxify(val, type, name.toString().toLowerCase()))
                    .toList();

            // Replaces all existing values, keeping their count and order.
            headers.set(name, proxifiedValues);
        }
        return this;
    }

    public HeaderModder(Proxifier proxifier, HttpHeaders headers) {
        this.proxifier = proxifier;
        this.headers = headers;
    }
}
