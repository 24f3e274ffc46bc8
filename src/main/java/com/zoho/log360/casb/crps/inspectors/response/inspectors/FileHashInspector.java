/*
 * Decides whether a proxied response is a file download to check by hash reputation, and records
 * the outcome on the transaction data. inspect reuses willInspect, looks up the hashes already on
 * the transaction data through TAUtil, and stores the reputation or -1. Each getAggregator call
 * returns a new HashStreamingAggregator.
 */
package com.zoho.log360.casb.crps.inspectors.response.inspectors;

import com.zoho.log360.casb.crps.ata.TAUtil;
import com.zoho.log360.casb.crps.inspectors.ContentInspector;
import com.zoho.log360.casb.crps.proxy.ProxyProps;
import com.zoho.log360.casb.crps.proxy.backend.handlers.HashStreamingAggregator;
import com.zoho.log360.casb.crps.proxy.backend.handlers.StreamingAggregator;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.HeaderParser;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

import io.netty.handler.codec.http.HttpHeaderNames;

import lombok.SneakyThrows;

import java.util.List;
import java.util.Objects;

public class FileHashInspector
        implements ContentInspector<ProxyResponse, FullProxyResponse> {

    /**
     * Read once when the class loads, so later ProxyProps changes do not affect it.
     */
    private static final int MAX_FILE_INSPECTION_SIZE = ProxyProps.props().maxContentInspectionSize();

    @Override
    @SneakyThrows
    public void inspect(ProxyResponse proxyResponse) {
        // -1 marks a response whose file was not inspected
        int reputation = -1;

        if (willInspect(proxyResponse)) {
            List<String> fileHashes = proxyResponse.ctx().transactionData().fileHashes();
            reputation = TAUtil.searchFileHash(fileHashes).reputation();
        }

        proxyResponse.ctx().transactionData().fileHashReputation(reputation);
    }

    @Override
    public boolean willInspect(ProxyResponse proxyResponse) {
        if (proxyResponse.ctx().transactionData().isATAEnabled()) {
            String fileName = HeaderParser.extractDownloadFilename(
                proxyResponse.response().headers().get(HttpHeaderNames.CONTENT_DISPOSITION)
            );

            Integer fileSize = proxyResponse.response().headers().getInt(HttpHeaderNames.CONTENT_LENGTH);

            // The extension test splits on dots: report.pdf gives two parts and passes, README
            // gives one and fails, and file. also gives one because trailing empty parts are
            // dropped. A missing Content-Length makes getInt return null and fails; a size equal
            // to the limit passes.
            return Objects.nonNull(fileName)
                    && (fileName.split("\\.").length > 1)
                    && Objects.nonNull(fileSize)
                    && fileSize <= MAX_FILE_INSPECTION_SIZE;
        }

        return false;
    }

    @Override
    public StreamingAggregator getAggregator() {
        return new HashStreamingAggregator();
    }
}
