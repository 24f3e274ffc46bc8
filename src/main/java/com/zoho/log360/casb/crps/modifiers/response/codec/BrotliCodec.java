/*
 * Decompresses a Brotli-encoded response body into a UTF-8 string and compresses rewritten text
 * back, using the brotli4j streams. ResponseCodec.create picks this codec when Content-Encoding is
 * "br". A failed IOException is logged to SERVER_OUT and retried once, then rethrown unchecked
 * through @SneakyThrows.
 */
package com.zoho.log360.casb.crps.modifiers.response.codec;

import com.aayushatharva.brotli4j.decoder.BrotliInputStream;
import com.aayushatharva.brotli4j.encoder.BrotliOutputStream;
import com.zoho.log360.casb.crps.logger.debug.LoggerTypes;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;

import io.netty.util.CharsetUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Objects;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brotli content compress and decompress using Brotli4j Brotli external Library
 */
public class BrotliCodec extends ResponseCodec{

    private static final Logger log = LoggerFactory.getLogger(BrotliCodec.class);
    private final FullProxyResponse proxyResponse;
    private final String contentEncoding;
    /**
     * Counts retries for this instance and is never reset. Because compress and decompress share
     * it, with MAX_RETRY_COUNT of 1 only one retry is allowed across both methods over the codec's
     * lifetime.
     */
    private int retryCount;
    private static final Logger SERVER = LoggerFactory.getLogger(LoggerTypes.SERVER_OUT);

    public BrotliCodec(FullProxyResponse proxyResponse, String contentEncoding) {
        this.proxyResponse = proxyResponse;
        this.contentEncoding = contentEncoding;
    }


    @Override
    @SneakyThrows
    public byte[] compress(String decompressed) {

        // Null and empty input give an empty array without creating a Brotli stream.
        if (Objects.isNull(decompressed) || decompressed.isEmpty()) {
            return new byte[0];
        }

        try (var outputStream = new ByteArrayOutputStream();
             var brotliOutput = new BrotliOutputStream(outputStream)) {
            brotliOutput.write(decompressed.getBytes(CharsetUtil.UTF_8));
            // Closing here flushes the final compressed block into outputStream before its bytes
            // are read. The second close from try-with-resources comes after the bytes are taken.
            brotliOutput.close();
            return outputStream.toByteArray();

        } catch (IOException e) {
            SERVER.debug("Brotli file compress failed for {}, reason: {}",
                    proxyResponse.ctx().proxyRequest().uri(), e.toString());
            // The first failure sets retryCount to 1 and calls compress again. A second failure
            // finds 1 not below 1 and rethrows.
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

        // A missing or empty body decodes to an empty string rather than a stream error.
        if (Objects.isNull(compressed) || compressed.length == 0) {
            return "";
        }

        try (var brotliInput = new BrotliInputStream(new ByteArrayInputStream(compressed))) {
            var stringWriter = new StringWriter();
            // The decoded bytes are read as UTF-8 no matter what charset the response declares.
            IOUtils.copy(brotliInput, stringWriter, CharsetUtil.UTF_8);
            return stringWriter.toString();

        } catch (IOException e) {
            SERVER.debug("Brotli file decompress failed for {}, reason: {}",
                    proxyResponse.ctx().proxyRequest().uri(), e.toString());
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
