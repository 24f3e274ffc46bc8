/*
 * Rewrites one request's headers in place through chained calls that each return the same modder.
 * HeaderMod calls deProxifyHeaders, setOriginalHost, updateUserAgent and updateEncoding in that
 * order, all on one HttpHeaders instance and one DeProxifier.
 */
package com.zoho.log360.casb.crps.modifiers.request.mods.header;

import com.zoho.log360.casb.crps.config.props.ServerProps;
import com.zoho.log360.casb.crps.http.ExtendedHttpHeaderNames;
import com.zoho.log360.casb.crps.modifiers.response.codec.CodecUtil;
import com.zoho.log360.casb.crps.modifiers.url.DeProxifier;
import com.zoho.log360.casb.crps.modifiers.url.ProxifySource;
import com.zoho.log360.casb.crps.modifiers.url.ProxifyType;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.util.AsciiString;

import java.util.List;
import java.util.Objects;

/**
 * Modders are not thread safe
 */
public class HeaderModder {

    /**
     * Resolves to X-Forwarded-Host when ServerProps reports nimbus mode and to Host otherwise, and
     * is fixed once at class load.
     */
    private static final AsciiString HOST_HEADER_NAME = ServerProps.props().nimbusMode()
            ? ExtendedHttpHeaderNames.X_FORWARDED_HOST : HttpHeaderNames.HOST;
    private final DeProxifier deProxifier;
    private final HttpHeaders headers;

    /**
     * Replaces every value of each listed header with its de-proxified form, using the ProxifyType
     * from the source entry. If a header has exactly one value and it de-proxifies to null, the
     * header is removed instead, for example a single Cookie value that yields null.
     */
    public HeaderModder deProxifyHeaders(List<ProxifySource<AsciiString>> headerSources) {
        for (var headerSource : headerSources) {
            var name = headerSource.source();
            var values = headers.getAll(name);
            var type = headerSource.type();
            var deProxifiedValues = values.stream()
                    .map(value -> deProxifier.deProxify(value, type))
                    .toList();
            if (deProxifiedValues.size() == 1 && deProxifiedValues.get(0) == null)
                headers.remove(name);
            else
                headers.set(name, deProxifiedValues);
        }
        return this;
    }

    /**
     * Writes Host from the de-proxified host source header. In nimbus mode that copies
     * X-Forwarded-Host into Host; otherwise Host is rewritten from itself. Under HeaderMod's
     * order, the source has already passed through deProxifyHeaders once.
     */
    public HeaderModder setOriginalHost() {

        if (Objects.nonNull(headers.get(HOST_HEADER_NAME))) {

            headers.set(HttpHeaderNames.HOST, deProxifier.deProxify(headers.get(HOST_HEADER_NAME), ProxifyType.HOSTNAME));
        }
        return this;
    }

    public HeaderModder updateUserAgent() {
        return this;
    }

    /**
     * Overwrites whatever the client sent with "gzip" or "gzip, br" from CodecUtil. This keeps
     * upstream encodings to ones ResponseCodec.create maps to GZipCodec or BrotliCodec.
     */
    public HeaderModder updateEncoding() {
        headers.set(HttpHeaderNames.ACCEPT_ENCODING, CodecUtil.getSupportedEncoders());
        return this;
    }

    public HeaderModder(DeProxifier deProxifier, HttpHeaders headers) {
        this.deProxifier = deProxifier;
        this.headers = headers;
    }

}
