/*
 * Decides whether a proxied message is blocked by running the filters held in one Filters
 * container. Header filters run on the message alone, while content filters run on the full
 * message, and only those whose willFilter accepts it. Both passes stop at the first filter that
 * returns true, so the order of filters in the container decides which ones run. errorResponse
 * marks the transaction blocked and builds a plain-text download reply.
 */
package com.zoho.log360.casb.crps.strategies;

import com.zoho.log360.casb.crps.filters.ContentFilter;
import com.zoho.log360.casb.crps.filters.Filters;
import com.zoho.log360.casb.crps.filters.HeaderFilter;
import com.zoho.log360.casb.crps.http.ExtendedHttpHeaderNames;
import com.zoho.log360.casb.crps.http.ExtendedHttpHeaderValues;
import com.zoho.log360.casb.crps.proxy.http.FullProxyMessage;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.strategies.specific.FilteringStrategy;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.List;

/**
 * Common {@link FilteringStrategy} implementation that delegates to all registered {@link HeaderFilter}
 * and {@link ContentFilter} instances as part of a {@link Filters} container.
 *
 * @param <U> The {@link ProxyMessage} subtype (e.g., {@code ProxyRequest})
 * @param <V> The {@link FullProxyMessage} subtype (e.g., {@code FullProxyRequest})
 */
public class CommonFilteringStrategy<U extends ProxyMessage, V extends FullProxyMessage> implements FilteringStrategy<U, V> {

    /** Container holding header and content filters. */
    private final Filters<U, V> filters;

    /**
     * Returns true at the first header filter that matches and skips the rest; an empty header
     * list yields false.
     */
    @Override
    public Boolean executeForHeader(U proxyMessage) throws Exception {
        for (HeaderFilter<U> filter : filters.headerFilters()) {
            if (filter.filter(proxyMessage)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Boolean executeForContent(V fullProxyMessage) {
        // Selection happens before any filter runs: each content filter's willFilter sees the full
        // message as U, and only the accepted filters run, in container order.
        List<ContentFilter<U, V>> filtersToExecute = filters.contentFilters().stream()
                .filter(filter -> filter.willFilter((U) fullProxyMessage)).toList();
        for (ContentFilter<U, V> filter : filtersToExecute) {
            // The first true ends the loop, so later filters never see the message.
            if (filter.filter(fullProxyMessage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only content filters are consulted, so a container holding only header filters makes this
     * false.
     */
    @Override
    public boolean willExecuteStrategy(U proxyMessage) {
        return filters.contentFilters().stream().anyMatch(filter -> filter.willFilter(proxyMessage));
    }

    @Override
    public FullHttpResponse errorResponse(ProxyRequest proxyRequest) {

        // The value of the filePolicyDetails request header is echoed back in the
        // notificationBlock cookie below.
        var policyDetails = proxyRequest.header("filePolicyDetails");
        String blockMessage = "Some file(s) have been blocked from download because your request does not comply with the acceptable usage policy configured by your administrator\n";

        // Records the block on the transaction as the string "true" before the reply is built.
        proxyRequest.ctx().transactionData().blocked(String.valueOf(Boolean.TRUE));
        // The block is signalled by status 200, the blocked header and a text attachment named
        // FILE_DOWNLOAD_BLOCKED.txt; the cookie lasts 60 seconds and is scoped to the proxy
        // domain.
        return new FullProxyResponse(proxyRequest.ctx())
                .status(HttpResponseStatus.OK)
                .header(ExtendedHttpHeaderNames.ZRP_REQUEST_BLOCKED, ExtendedHttpHeaderValues.REQUEST_BLOCKED)
                .content(blockMessage)
                .header(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.TEXT_PLAIN)
                .header(HttpHeaderNames.CONTENT_DISPOSITION, "attachment;filename=\"FILE_DOWNLOAD_BLOCKED.txt\"")
                .header(HttpHeaderNames.SET_COOKIE,"notificationBlock=%s; Max-Age=60; Domain=%s; path=/; secure; SameSite=None".formatted(policyDetails, proxyRequest.proxyDomain()))
                .response();
    }

    /**
     * Protected constructor for subclasses.
     *
     * @param filters The {@link Filters} container with header and content filters
     */
    protected CommonFilteringStrategy(Filters<U, V> filters) {
        this.filters = filters;
    }
}
