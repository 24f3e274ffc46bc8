/*
 * Writes a one-policy XML file into a temporary directory and has a CriteriaXmlParser subclass
 * read it from there. It then checks, through a new GsuiteMetaDataExtractor, which requests select
 * the policy's rule: getFilterdRule returns the rule for a match and null otherwise. The test
 * relies on parse() having made the rules visible to an extractor created afterwards. In the last
 * request "/upload" comes only after "uploadType=resumable", so the wildcard pattern does not
 * match.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy.rulematcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zoho.log360.casb.crps.policy.sessionpolicy.metadataextractor.GsuiteMetaDataExtractor;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.RequestType;

import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CriteriaXmlParserTest {

    /**
     * A request matches only if all three parts of the outer and-group hold: the method is POST,
     * the URI contains the wildcard pattern, and the inner or-group holds. The or-group holds when
     * the upload-length header, compared as a long, is above 0, or when the upload-command header
     * is anything but "query". The request_headers_ prefix is followed by the header name that
     * request() sets.
     */
    private static final String RULES = """
            <policies>
              <policy name="resumable-upload">
                <request_filter>
                  <group condition="and">
                    <direct operation_type="string" fieldname="request_method" operation="equals" fieldvalue="POST"/>
                    <direct operation_type="string" fieldname="request_uri" operation="contains" fieldvalue="/upload*uploadType=resumable"/>
                    <group condition="or">
                      <direct operation_type="long" fieldname="request_headers_x-upload-content-length" operation="greater_than" fieldvalue="0"/>
                      <direct operation_type="string" fieldname="request_headers_x-goog-upload-command" operation="not_equals" fieldvalue="query"/>
                    </group>
                  </group>
                </request_filter>
              </policy>
            </policies>
            """;

    @Test
    void rulesFromXmlMatchRequestsThroughTheOperators(@TempDir Path dir) throws Exception {
        // The file goes into the directory that the overridden getPath below hands to the parser.
        Files.writeString(dir.resolve("policy-gsuite.xml"), RULES);
        // Overriding getPath points parse() at the temporary directory, so no policy file outside
        // the test is read.
        new CriteriaXmlParser() {
            @Override
            public String getPath() {
                return dir.toString();
            }
        }.parse();
        GsuiteMetaDataExtractor extractor = new GsuiteMetaDataExtractor();

        // POST, "/upload" before "uploadType=resumable", and a length of 2048 > 0 satisfy every
        // condition, so the rule named "resumable-upload" is returned.
        assertEquals("resumable-upload", extractor.getFilterdRule(request(HttpMethod.POST,
                "/upload/drive/v3/files?uploadType=resumable", "x-upload-content-length", "2048")).ruleName());
        // no length header and the "query" command: neither side of the or-group holds
        assertNull(extractor.getFilterdRule(request(HttpMethod.POST,
                "/upload/drive/v3/files?uploadType=resumable", "x-goog-upload-command", "query")));
        // Only the method differs from the first request: GET fails the equals-POST condition, so
        // the whole and-group fails.
        assertNull(extractor.getFilterdRule(request(HttpMethod.GET,
                "/upload/drive/v3/files?uploadType=resumable", "x-upload-content-length", "2048")));
        // the wildcard keeps the pieces in order
        assertNull(extractor.getFilterdRule(request(HttpMethod.POST,
                "/files?uploadType=resumable&next=/upload", "x-upload-content-length", "2048")));
    }

    /**
     * Sets one header on the request. The same URI goes to both the HTTP request and the
     * ProxyRequest builder.
     */
    private static ProxyRequest request(HttpMethod method, String uri, String header, String value) {
        DefaultHttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, method, uri);
        request.headers().set(header, value);
        return ProxyRequest.builder().request(request).type(RequestType.PROXY)
                .hostName("docs.google.com").uri(uri).build();
    }
}
