/*
 * Thin wrapper over java.util.ServiceLoader with a shared INSTANCE. The class is not final, so
 * another loader can take its place.
 */
package com.zoho.stratus.sdk.core.internal;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Loads implementations registered under META-INF/services.
 */
public class SdkServiceLoader {

    public static final SdkServiceLoader INSTANCE = new SdkServiceLoader();

    public <T> Iterator<T> loadServices(Class<T> clazz, ClassLoader classLoader) {
        // Each call starts a new lookup, and implementations are created only as the iterator
        // advances.
        return ServiceLoader.load(clazz, classLoader).iterator();
    }
}
