package com.zoho.log360.casb.crps.strategies;

import com.zoho.log360.casb.crps.modifiers.ContentModifier;
import com.zoho.log360.casb.crps.modifiers.HeaderModifier;
import com.zoho.log360.casb.crps.modifiers.Modifiers;
import com.zoho.log360.casb.crps.proxy.http.FullProxyMessage;
import com.zoho.log360.casb.crps.proxy.http.ProxyMessage;
import com.zoho.log360.casb.crps.proxy.strategies.specific.ModificationStrategy;

import java.util.List;

/**
 * Common {@link ModificationStrategy} implementation that delegates to all registered
 * {@link HeaderModifier} and {@link ContentModifier} instances as part of a {@link Modifiers} container.
 *
 * @param <U> The {@link ProxyMessage} subtype (e.g., {@code ProxyRequest})
 * @param <V> The {@link FullProxyMessage} subtype (e.g., {@code FullProxyRequest})
 */
public class CommonModificationStrategy<U extends ProxyMessage, V extends FullProxyMessage> implements ModificationStrategy<U, V> {

    /** Container holding header and content modifiers. */
    private final Modifiers<U, V> modifiers;

    @Override
    public Void executeForHeader(U proxyMessage) throws Exception {
        for (HeaderModifier<U> modifier : modifiers.headerModifiers()) {
            modifier.modify(proxyMessage);
        }
        return null;
    }

    @Override
    public Void executeForContent(V fullProxyMessage) {
        List<ContentModifier<U, V>> modifiersToExecute = modifiers.contentModifiers().stream()
                .filter(modifier -> modifier.willModify((U) fullProxyMessage)).toList();
        for (ContentModifier<U, V> modifier : modifiersToExecute) {
            modifier.modify(fullProxyMessage);
        }
        return null;
    }

    @Override
    public boolean willExecuteStrategy(U proxyMessage) {
        return modifiers.contentModifiers().stream().anyMatch(modifier -> modifier.willModify(proxyMessage));
    }

    public CommonModificationStrategy(Modifiers<U, V> modifiers) {
        this.modifiers = modifiers;
    }
}
