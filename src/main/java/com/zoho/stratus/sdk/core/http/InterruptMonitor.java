package com.zoho.stratus.sdk.core.http;

import com.zoho.stratus.sdk.annotations.SdkInternalApi;
import com.zoho.stratus.sdk.core.exception.UncheckedInterruptedException;

/**
 * Mechanism to help with detecting and handling thread interrupts throughout SDK code.
 *
 * <p>This class allows the SDK to specify points in code that will check the interrupt
 * status of the executing thread and throw an {@link UncheckedInterruptedException} if necessary,
 * clearing the interrupt status.
 *
 * @see UncheckedInterruptedException
 */
@SdkInternalApi
public final class InterruptMonitor {

    /**
     * No instances; only the static check is used.
     */
    private InterruptMonitor() {
    }

    /**
     * Checks the current thread and throws an interrupted exception if necessary.
     *
     * <p>This check clears the interrupt status by consuming any interrupt.
     *
     * @throws UncheckedInterruptedException if the current thread had been interrupted.
     */
    public static void checkInterrupted() throws UncheckedInterruptedException {
        // Because the flag is consumed, a second call straight after a throw returns normally.
        // Code that must keep the thread marked interrupted has to set the flag again.
        if (Thread.interrupted()) {
            throw new UncheckedInterruptedException();
        }
    }
}
