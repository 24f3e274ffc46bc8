/*
 * Builds a complete HTTP response whose body sits in a single Netty buffer, so the proxy can
 * answer a client or rewrite a body in place. Each content setter clears the buffer, writes the
 * new bytes, then sets Content-Length to the buffer's readable byte count, keeping header and body
 * in step. Error pages are rendered to HTML and go through the string setter. Status and header
 * methods come from the parent and are redeclared with this type so calls can chain.
 */
package com.zoho.log360.casb.crps.proxy.http;

import com.zoho.log360.casb.crps.http.exceptions.ErrorHtml;
import com.zoho.log360.casb.crps.http.exceptions.ErrorPageDetails;
import com.zoho.log360.casb.crps.proxy.connection.TransactionContext;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;

public class FullProxyResponse extends ProxyResponse implements FullProxyMessage {

    /**
     * Starts as an empty HTTP/1.1 200 OK response, ready for a body and headers to be filled in.
     */
    public FullProxyResponse(TransactionContext transactionCtx) {
        super(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK), transactionCtx);
    }

    public FullProxyResponse(FullHttpResponse response, TransactionContext transactionCtx) {
        super(response, transactionCtx);
    }

    public String content() {
        return response().content().toString(CharsetUtil.UTF_8);
    }

    /**
     * Copies the readable body bytes from the reader index without moving it, so the buffer can
     * still be read or written out afterwards.
     */
    public byte[] getByteArray() {

        ByteBuf recievedBuffer = response().content();

        byte[] byteArr = new byte[recievedBuffer.readableBytes()];
        recievedBuffer.getBytes(recievedBuffer.readerIndex(), byteArr);

        return byteArr;
    }

    /**
     * clear resets both indices, so the old body is overwritten, not appended to; Content-Length
     * counts encoded bytes, e.g. "héllo" gives 6, not 5.
     */
    public FullProxyResponse content(String content) {
        ByteBuf buffer = response().content();
        buffer.clear().writeCharSequence(content, CharsetUtil.UTF_8);

        contentLength(buffer.readableBytes());
        return this;
    }

    public FullProxyResponse content(byte[] content) {
    		
        ByteBuf buffer = response().content();
        buffer.clear().writeBytes(content);
        
        contentLength(buffer.readableBytes());
        return this;
    }

    @SneakyThrows
    public FullProxyResponse content(File tempFile) {
        ByteBuf content = response().content();
        content.clear();

        try (FileInputStream fis = new FileInputStream(tempFile)) {
            int batchSize = 8192;
            byte[] bytes = new byte[batchSize];
            int bytesRead;
            // Reads in 8 KB chunks and appends only the bytes actually read, so a short final
            // chunk adds no leftover data from the previous pass.
            while ((bytesRead = fis.read(bytes)) != -1 ) {
                if (bytesRead > 0) content.writeBytes(bytes, 0, bytesRead);
            }
        }

        contentLength(content.readableBytes());
        return this;
    }

    public FullProxyResponse errorResponse(ErrorPageDetails errorPage) {
        return errorResponse(errorPage, null);
    }

    /**
     * Renders the error page to HTML and replaces the body with it; a null reason is handed
     * straight to ErrorHtml.
     */
    public FullProxyResponse errorResponse(ErrorPageDetails errorPage, String reason) {
        String html = ErrorHtml.getHtml(errorPage.base64Image(), errorPage.heading(), errorPage.message(), reason);
        return content(html);
    }

    /* -----------------------------------------------------------------------------------
                                        Covariant Return Overrides
       ----------------------------------------------------------------------------------- */

    @Override
    public FullProxyResponse status(HttpResponseStatus responseStatus) {
        // The cast holds because the parent mutators return this.
        return (FullProxyResponse) super.status(responseStatus);
    }

    @Override
    public FullProxyResponse header(CharSequence name, Object value) {
        return (FullProxyResponse) super.header(name, value);
    }

    @Override
    public FullProxyResponse headerAdd(CharSequence name, Object value) {
        return (FullProxyResponse) super.headerAdd(name, value);
    }

    @Override
    public FullProxyResponse closeConnection() {
        return (FullProxyResponse) super.closeConnection();
    }

    @Override
    @SuppressWarnings("java:S1161")
    public FullHttpResponse response() {
        // Both constructors take a FullHttpResponse, so the wrapped response is one.
        return (FullHttpResponse) super.response();
    }

}
