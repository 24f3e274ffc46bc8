package com.zoho.stratus.sdk.core.exception;

/**
 * Thrown when the executing thread is interrupted; the interrupt flag is set again.
 */
public class UncheckedInterruptedException extends RuntimeException {

    public UncheckedInterruptedException() {
        super("thread interrupted");
        Thread.currentThread().interrupt();
    }

    public UncheckedInterruptedException(InterruptedException cause) {
        super(cause);
        Thread.currentThread().interrupt();
    }
}
