/*
 * Asks the loader for implementations using the thread's context class loader, or the service
 * type's own class loader when the thread has none. It returns the first implementation found, or
 * empty when there is none.
 */
package com.zoho.stratus.sdk.core.internal;

import java.util.Iterator;
import java.util.Optional;

/**
 * Takes the first implementation of the service type found on the classpath.
 */
public final class ClasspathServiceProvider<T> implements SdkServiceProvider<T> {

    private final SdkServiceLoader serviceLoader;
    private final Class<T> serviceClass;

    public ClasspathServiceProvider(SdkServiceLoader serviceLoader, Class<T> serviceClass) {
        this.serviceLoader = serviceLoader;
        this.serviceClass = serviceClass;
    }

    @Override
    public Optional<T> loadService() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Iterator<T> services = serviceLoader.loadServices(serviceClass,
                classLoader != null ? classLoader : serviceClass.getClassLoader());
        // Only the first is taken, so any other implementations on the classpath are not used.
        return services.hasNext() ? Optional.of(services.next()) : Optional.empty();
    }
}
