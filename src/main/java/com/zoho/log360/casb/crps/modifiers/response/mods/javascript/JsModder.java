/*
 * Rewrites JavaScript for the proxy through TransformerHandler, either as a batch of inline script
 * bodies or as a whole proxied script response. For a response, modifyScriptFile first derives a
 * cache policy from the origin's headers and looks for a transformed copy stored under a
 * host-and-path key. Otherwise it decompresses the body, transforms it and recompresses it. It
 * uploads the result only when the origin allows caching and the output has no session id. Only
 * the FullProxyResponse constructor sets what modifyScriptFile reads; the String constructor
 * leaves proxyResponse null.
 */
package com.zoho.log360.casb.crps.modifiers.response.mods.javascript;

import com.zoho.log360.casb.crps.config.props.ServerProps;
import com.zoho.log360.casb.crps.modifiers.response.codec.ResponseCodec;
import com.zoho.log360.casb.crps.modifiers.utils.ModFileDownloader;
import com.zoho.log360.casb.crps.modifiers.utils.ModFileUploader;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.transformer.client.TransformerHandler;
import com.zoho.stratus.sdk.rest.model.CacheControl;
import com.zoho.stratus.sdk.rest.model.StratusObject;
import com.zoho.stratus.sdk.utils.IOUtils;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsModder {
    private final FullProxyResponse proxyResponse;
    private final String scriptElement;
    /**
     * Tried in order by tryParseHttpDate: RFC 1123, then the RFC 850 form with a two-digit year,
     * then the asctime form. asctime carries no zone, so it is read as UTC, and ppd pads its day
     * to two characters with a space.
     */
    private static final DateTimeFormatter[] HTTP_EXPIRES_FORMATTER = {
            DateTimeFormatter.RFC_1123_DATE_TIME,
            DateTimeFormatter.ofPattern("EEEE, dd-MMM-yy HH:mm:ss zzz") ,
            DateTimeFormatter.ofPattern("EEE MMM ppd HH:mm:ss yyyy").withZone(ZoneOffset.UTC),
    };

    public JsModder(FullProxyResponse proxyResponse) {
        this.proxyResponse = proxyResponse;
        this.scriptElement = null;
    }

    public JsModder(String scriptElement) {
        this.scriptElement = scriptElement;
        this.proxyResponse = null;
    }

    private String transformContent(String content, String fileName, JSONObject fileMeta) {
        return new TransformerHandler().handleRequest(content, fileName, fileMeta);
    }

    /**
     * Static, so HtmlModder calls it without an instance and reads the returned array by the same
     * indexes as contents.
     */
    public static JSONArray modifyScriptElementsBatch(List<String> contents,String requestUri) {
        return new TransformerHandler().handleBatchRequest(contents,requestUri);
    }

    public byte[] modifyScriptFile() {

        CacheControl originCC = buildCC();
        ResponseCodec codec = ResponseCodec.create(proxyResponse);

        byte[] compressedContent = null;

        String uri = proxyResponse.ctx().proxyRequest().uri();
        // Dropping the query lets every query variant of a script share one cache key.
        String filePath = uri.contains("?") ? uri.split("\\?")[0] : uri;

        // Example: host x.y and uri /js/app.js?v=2 give x/y/js/app.js. Host dots become slashes,
        // so any remaining dot comes from the path; a dotless path such as /bundle becomes
        // x/y/bundlezrp.bin.
        String modFilePath = proxyResponse.ctx().proxyRequest().hostName().replace(".", "/") + filePath;
        if (!modFilePath.contains(".")) {
            modFilePath += "zrp.bin";
        }

        StratusObject cacheObject = new ModFileDownloader(modFilePath).download();
        // A stored copy is used only when the current origin headers still allow caching;
        // otherwise the body is transformed again.
        if(Objects.nonNull(cacheObject) && canDownloadFromCache() && !noCache(originCC)) {
            // Any failure here is swallowed; if compressedContent is still null, the code falls
            // through to transforming the origin body.
            try (InputStream contentStream = cacheObject.getContentStream()) {
                compressedContent = IOUtils.toByteArray(contentStream);
                String contentEncoding = cacheObject.getUserMetadata();
                // User metadata is read as a single key=value pair whose value is the stored
                // encoding. No value, extra = signs or the text null mean the bytes are served
                // without Content-Encoding.
                if(Objects.nonNull(contentEncoding) && contentEncoding.split("=").length == 2 && !("null".equals(contentEncoding.split("=")[1]))) {
                    proxyResponse.header(HttpHeaderNames.CONTENT_ENCODING, contentEncoding.split("=")[1]);
                } else {
                    proxyResponse.response().headers().remove(HttpHeaderNames.CONTENT_ENCODING);
                }
                // The cached body is served as a 200 response with the stored content type.
                proxyResponse.status(HttpResponseStatus.OK);
                proxyResponse.header(HttpHeaderNames.CONTENT_TYPE, cacheObject.getContentType());
            } catch (Exception ignored) { // Nothing for now, operation can continue
            }
        }

        if (Objects.isNull(compressedContent)) {

            // Defaults to UTF-8 JavaScript when the origin sent no type; it is used only as the
            // upload's content type.
            String contentType = proxyResponse.headerOr(HttpHeaderNames.CONTENT_TYPE, "text/javascript; charset=utf-8");

            String content = codec.decompress();

            JSONObject fileMetaJson  = getFileMeta(filePath);

            String modifiedContent = transformContent(content,filePath,fileMetaJson);

            compressedContent = codec.compress(modifiedContent);

            // Output containing zrpSessionId belongs to one session, so it is returned without
            // being stored; a no-cache origin policy also skips the upload.
            if(modifiedContent.contains("zrpSessionId") || noCache(originCC)){
                return compressedContent;
            }

            new ModFileUploader(compressedContent, contentType, codec.contentEncoding(), modFilePath, originCC).upload();
        }

        return compressedContent;
    }

    private JSONObject getFileMeta(String filePath) {
        // nimbusMode picks which configured domain the transformer is told is the proxy domain.
        String proxyDomain = ServerProps.props().nimbusMode() ? ServerProps.props().nimbusDomain() : ServerProps.props().proxyDomain();
        JSONObject fileMetaJson = new JSONObject();
        fileMetaJson.put("proxyDomain", proxyDomain);
        fileMetaJson.put("originalDomain", proxyResponse.ctx().proxyRequest().hostName);
        fileMetaJson.put("zrpSessionId", proxyResponse.ctx().proxyRequest().sessionId());
        fileMetaJson.put("filePath", filePath);
        return fileMetaJson;
    }

    private String getFileName(String reqUri) {

        QueryStringDecoder decoder = new QueryStringDecoder(reqUri);
        String path = decoder.path();
        String[] parts = path.split("/");
        String filename = null;
        if (parts.length > 0) {
            filename = parts[parts.length - 1];
        }
        return filename;
    }

    /**
     * Cache-Control takes precedence over Expires. With only Expires, max-age is the number of
     * seconds from the request's arrival to the expiry, both in UTC. For example, arrival at
     * 12:00:00 and Expires at 12:10:00 give 600, and an Expires already past gives a negative
     * value. An unparsable Expires or neither header yields NO_CACHE.
     */
    private CacheControl buildCC() {
        if (Objects.nonNull(proxyResponse.header(HttpHeaderNames.CACHE_CONTROL))) {
            return CacheControl.of(proxyResponse.header(HttpHeaderNames.CACHE_CONTROL));
        }

        if (Objects.nonNull(proxyResponse.header(HttpHeaderNames.EXPIRES))) {
            LocalDateTime expiryTime = tryParseHttpDate(proxyResponse.header(HttpHeaderNames.EXPIRES));
            if (Objects.nonNull(expiryTime)) {
                // Instant.ofEpochMilli counts from the 1970 epoch
                LocalDateTime requestArrivedAt = Instant.ofEpochMilli(
                        proxyResponse.ctx().proxyRequest().timestamp()
                ).atZone(ZoneOffset.UTC).toLocalDateTime();

                int diffSeconds = (int) requestArrivedAt.until(expiryTime, ChronoUnit.SECONDS);
                return CacheControl.builder()
                        .maxAge(diffSeconds)
                        .build();
            }
        }

        return CacheControl.NO_CACHE;
    }

    /**
     * Null, private, no-cache or no-store means the transformed script is neither read from nor
     * written to the store.
     */
    private boolean noCache(CacheControl originCC) {
        return Objects.isNull(originCC) ||
                originCC.isPrivate() ||
                originCC.isNoCache() ||
                originCC.isNoStore();
    }

    private boolean canDownloadFromCache() {
        return true;
    }

    /**
     * Returns the first successful parse as UTC local time, or null when no format matches.
     */
    private LocalDateTime tryParseHttpDate(String dateStr) {
        for (DateTimeFormatter formatter : HTTP_EXPIRES_FORMATTER) {
            try {
                return Instant.from(formatter.parse(dateStr)).atZone(ZoneOffset.UTC).toLocalDateTime();
            } catch (DateTimeParseException ignored) {} // nothing can be done here
        }
        return null;
    }
}
