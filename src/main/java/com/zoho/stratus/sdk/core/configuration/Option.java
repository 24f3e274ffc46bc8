package com.zoho.stratus.sdk.core.configuration;

import com.zoho.nebula.requests.utils.AttributeMap;

/**
 * Abstract option used to define typesafe options that can be stored and retrieved in a configuration.
 * Subclass this to create typesafe options.
 */
public abstract class Option<T> extends AttributeMap.Key<T> {

    /**
     * Constructor for an option that specifies the value's class.
     */
    protected Option(Class<T> valueClass) {
        super(valueClass);
    }

    /**
     * Constructor for an option that does NOT specify the value's class (which cannot be done for parameterized types).
     */
    protected Option(AttributeMap.Key.UnsafeValueType valueClass) {
        // For generic value types such as Map<String, List<String>>, which have no class literal
        // carrying type arguments.
        super(valueClass);
    }
}
