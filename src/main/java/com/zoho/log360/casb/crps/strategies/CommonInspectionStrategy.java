package com.zoho.log360.casb.crps.strategies;

import com.zoho.log360.casb.crps.inspectors.ContentInspector;
import com.zoho.log360.casb.crps.inspectors.Inspectors;
import com.zoho.log360.casb.crps.proxy.backend.handlers.StreamingAggregator;
import com.zoho.log360.casb.crps.proxy.http.FullProxyMessage;
import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;
import com.zoho.log360.casb.crps.proxy.strategies.specific.InspectionStrategy;

import java.util.List;

/**
 * Common {@link InspectionStrategy} implementation that delegates to all registered
 * {@link ContentInspector} instances as part of an {@link Inspectors} container.
 *
 * @param <U> The {@link ProxyMessage} subtype (e.g., {@code ProxyRequest})
 * @param <V> The {@link FullProxyMessage} subtype (e.g., {@code FullProxyRequest})
 */
public class CommonInspectionStrategy<U extends ProxyMessage, V extends FullProxyMessage> implements InspectionStrategy<U, V> {

    /** Container holding content inspectors. */
    private final Inspectors<U, V> inspectors;

    @Override
    public Void executeForContent(U proxyMessage) {
        for (ContentInspector<U, V> inspector : inspectors.contentInspectors()) {
            inspector.inspect(proxyMessage);
        }
        return null;
    }

    @Override
    public boolean willExecuteStrategy(U proxyMessage) {
        return inspectors.contentInspectors().stream().anyMatch(inspector -> inspector.willInspect(proxyMessage));
    }

    @Override
    public List<StreamingAggregator> streamingAggregators(U proxyMessage) {
        return inspectors.contentInspectors().stream()
                .filter(inspector -> inspector.willInspect(proxyMessage))
                .map(inspector -> inspector.getAggregator()).toList();
    }

    /**
     * Protected constructor for subclasses.
     *
     * @param inspectors The {@link Inspectors} container with content inspectors
     */
    protected CommonInspectionStrategy(Inspectors<U, V> inspectors) {
        this.inspectors = inspectors;
    }
}
