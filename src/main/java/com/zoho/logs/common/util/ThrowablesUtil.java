package com.zoho.logs.common.util;

public class ThrowablesUtil {

    private ThrowablesUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * The cause a wrapper exception carries, or the throwable itself when it has none.
     */
    public static Throwable getExceptionCause(Throwable throwable) {
        return throwable.getCause() == null ? throwable : throwable.getCause();
    }
}
