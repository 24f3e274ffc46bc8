/*
 * Maps each transformer kind to a supplier of its config creator, so creator() returns a fresh
 * creator instance on every call rather than a shared one.
 */
package com.zoho.log360.casb.crps.config;

import java.util.function.Supplier;

public enum TransformerType {
    NODE(TransformerConfigCreator.NodeTransformerConfigCreator::new),
    RUST(TransformerConfigCreator.RustTransformerConfigCreator::new);

    private final Supplier<TransformerConfigCreator> creatorSupplier;

    TransformerType(Supplier<TransformerConfigCreator> creatorSupplier) {
        this.creatorSupplier = creatorSupplier;
    }

    public TransformerConfigCreator creator() {
        return creatorSupplier.get();
    }
}
