/*
 * Loads the upload-matching rules, then gets the extractor for each of three hosts. A POST to an
 * upload URI must select a rule, while a GET to the same URI and a POST to a non-upload path must
 * not. FileMetaDataExtractor then fills a JSON object with the file's name, size and extension.
 * request builds a full request with fixed x-file-name and content-length headers and an empty
 * body.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy.metadataextractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The upload rules the program loads from resources/policy (paths.properties' policyPath). */
class MetaDataExtractorTest {

    private static FullProxyRequest request(HttpMethod method, String host, String uri) {
        DefaultFullHttpRequest http = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, method, uri, Unpooled.EMPTY_BUFFER);
        // The file name holds two dots; the extension expected below is only the part after the
        // last one.
        http.headers().set("x-file-name", "report.final.pdf").set("content-length", "2048");
        return new FullProxyRequest(ProxyRequest.builder().request(http).hostName(host).build(), http);
    }

    @Test
    void shippedRulesPickEachAppsUploadsAndTheExtractorReadsTheFile() {
        // Loads the rules the extractors match against; the lookups below rely on them.
        MetaDataExtractor.loadFileRequestMatcherRules();
        Map<String, String> uploads = Map.of("clients6.google.com", "/upload/drive/v3/files?uploadType=media",
                "graph.microsoft.com", "/v1.0/me/drive/root:/report.pdf:/content",
                "www.dropbox.com", "/2/files/upload");
        uploads.forEach((host, uri) -> {
            MetaDataExtractor extractor = FileMetaDataExtractor.getMetadataExtractor(host);
            // host is the assertion message, so a failure names the host it happened on.
            assertNotNull(extractor.getFilterdRule(request(HttpMethod.POST, host, uri)), host);
            assertNull(extractor.getFilterdRule(request(HttpMethod.GET, host, uri)), host);
        });
        // Same host and method, but a path no rule picks.
        assertNull(FileMetaDataExtractor.getMetadataExtractor("www.dropbox.com")
                .getFilterdRule(request(HttpMethod.POST, "www.dropbox.com", "/2/files/list_folder")));

        JSONObject metadata = new JSONObject();
        // The values come from the headers set in request: name as given, size as the header text,
        // extension "pdf".
        FileMetaDataExtractor.getFileMetadata(metadata, request(HttpMethod.POST, "clients6.google.com", "/upload/drive/v3/files"),
                "clients6.google.com");
        assertEquals("report.final.pdf", metadata.getString("FileName"));
        assertEquals("2048", metadata.getString("FileSize"));
        assertEquals("pdf", metadata.getString("FileExtension"));
    }
}
