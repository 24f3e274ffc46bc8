/*
 * Logs every uncaught throwable at SEVERE with the thread's name and id, except OutOfMemoryError,
 * which halts the JVM with the out-of-memory error code.
 */
package com.zoho.logs.manager.util;

import com.zoho.logs.common.exception.LogException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Uncaught exception handler class.
 * 
 */
public class LogExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger LOGGER = Logger.getLogger(LogExceptionHandler.class.getName());
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if(e instanceof OutOfMemoryError){
            // halt skips shutdown hooks and never returns, so an out-of-memory error is never
            // logged here.
            Runtime.getRuntime().halt(LogException.LogErrorCodes.OUT_OF_MEMORY_ERROR.getErrorCode());
        }
        String message = e.toString() + " exception in thread "+ t.getName()+"("+t.getId()+")";
        LOGGER.log(Level.SEVERE,message,e);
    }
}
