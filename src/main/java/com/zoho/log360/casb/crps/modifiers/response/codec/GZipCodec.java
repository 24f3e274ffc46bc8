/*
 * Handles gzip and x-gzip response bodies with the JDK's GZIP streams. decompress reads
 * proxyResponse's raw bytes as UTF-8 text, and compress turns rewritten text back into gzip bytes.
 * Each IOException is logged to SERVER_OUT with the request URI and then retried or rethrown.
 */
package com.zoho.log360.casb.crps.modifiers.response.codec;

import com.zoho.log360.casb.crps.logger.debug.LoggerTypes;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;

import io.netty.util.CharsetUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GZipCodec content compress and decompress using Java inbuilt library
 */
public class GZipCodec extends ResponseCodec {

    private static final Logger log = LoggerFactory.getLogger(GZipCodec.class);
    private final FullProxyResponse proxyResponse;
    private final String contentEncoding;

    /**
     * Instance-wide retry counter that is never reset. compress and decompress share it, so one
     * retry in total is allowed per codec.
     */
    private int retryCount;
    private static final Logger SERVER = LoggerFactory.getLogger(LoggerTypes.SERVER_OUT);

    public GZipCodec(FullProxyResponse proxyResponse, String contentEncoding) {
        this.proxyResponse = proxyResponse;
        this.contentEncoding = contentEncoding;
    }

    @Override
    @SneakyThrows
    public byte[] compress(String decompressed) {
        // Null or empty text returns an empty array, so no empty gzip header and trailer are
        // written.
        if (Objects.isNull(decompressed) || decompressed.isEmpty()) {
            return new byte[0];
        }
        try (var outputStream = new ByteArrayOutputStream();
             var gzipOutput = new GZIPOutputStream(outputStream)) {
            gzipOutput.write(decompressed.getBytes(CharsetUtil.UTF_8));
            // close writes the gzip trailer (CRC and length) into outputStream. Reading the bytes
            // before it would give truncated output.
            gzipOutput.close();
            return outputStream.toByteArray();

        } catch (IOException e) {
            SERVER.debug("GZIP file compress failed for {}, reason: {}",
                    proxyResponse.ctx().proxyRequest().uri(), e.toString());
            // With MAX_RETRY_COUNT of 1, the first failure retries once. A second failure rethrows
            // the IOException unchecked through @SneakyThrows.
            if (retryCount < MAX_RETRY_COUNT) {
                retryCount++;
                return compress(decompressed);
            } else {
                throw e;
            }
        }
    }

    @Override
    @SneakyThrows
    public String decompress() {
        byte[] compressed = proxyResponse.getByteArray();

        // A missing or empty body returns an empty string, since GZIPInputStream would fail
        // reading a header from zero bytes.
        if (Objects.isNull(compressed) || compressed.length == 0) {
            return "";
        }
        try (GZIPInputStream gzipInput = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            var stringWriter = new StringWriter();
            IOUtils.copy(gzipInput, stringWriter, CharsetUtil.UTF_8);
            return stringWriter.toString();
        } catch (IOException e) {
            SERVER.debug("GZIP file decompress failed for {}, reason: {}",
                    proxyResponse.ctx().proxyRequest().uri(), e.toString());
            // Retries the whole decode from the same byte array, which proxyResponse supplies
            // again.
            if (retryCount < MAX_RETRY_COUNT) {
                retryCount++;
                return decompress();
            } else {
                throw e;
            }
        }
    }

    @Override
    public String contentEncoding() {
        return contentEncoding;
    }

}
