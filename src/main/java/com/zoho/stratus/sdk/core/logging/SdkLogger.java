package com.zoho.stratus.sdk.core.logging;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SDK's logger over slf4j; a Supplier message is built only when its level is on.
 */
public final class SdkLogger {

    private final Logger log;

    public SdkLogger(Class<?> cls) {
        this.log = LoggerFactory.getLogger(cls);
    }

    public static SdkLogger loggerFor(Class<?> cls) {
        return new SdkLogger(cls);
    }

    public void debug(String msg) {
        log.debug(msg);
    }

    public void debug(Supplier<String> msg) {
        if (log.isDebugEnabled()) {
            log.debug(msg.get());
        }
    }

    public void debug(Supplier<String> msg, Throwable throwable) {
        if (log.isDebugEnabled()) {
            log.debug(msg.get(), throwable);
        }
    }

    public void info(String msg) {
        log.info(msg);
    }

    public void warning(String msg) {
        log.warn(msg);
    }

    /**
     * Logs the exception at error level and hands it back, for {@code throw logger.logExceptionAsError(e)}.
     */
    public <T extends RuntimeException> T logExceptionAsError(T exception) {
        log.error(exception.getMessage(), exception);
        return exception;
    }
}
