package com.zoho.stratus.sdk.core.internal;

import java.util.Optional;

/**
 * Finds an implementation of a service type.
 */
public interface SdkServiceProvider<T> {

    Optional<T> loadService();
}
