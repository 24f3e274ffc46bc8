package com.zoho.stratus.sdk.utils;

import java.util.UUID;

/**
 * Unique ids for client request ids.
 */
public final class Juid {

    private Juid() {
    }

    public static String random() {
        return UUID.randomUUID().toString();
    }
}
