/*
 * Works out once, at class load, which Accept-Encoding value the proxy advertises upstream. The
 * value is always gzip, with br added only when the brotli4j native library loads.
 */
package com.zoho.log360.casb.crps.modifiers.response.codec;

import com.aayushatharva.brotli4j.Brotli4jLoader;
import com.zoho.log360.casb.crps.logger.debug.LoggerTypes;

import io.netty.handler.codec.http.HttpHeaderValues;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodecUtil {

    private static final String ENCODERS_SUPPORTED;

    private static final Logger SERVER = LoggerFactory.getLogger(LoggerTypes.SERVER_OUT);

    /**
     * ensureAvailability throws when the native library is unusable. Catching Throwable also
     * catches linkage errors, so the result is simply false.
     */
    private static boolean isBrotliAvailable() {
        try {
            Brotli4jLoader.ensureAvailability();
            return true;
        } catch (Throwable e) {
            SERVER.info("Brotli loader failed with reason: {}", e.getCause().toString());
            return false;
        }
    }

    public static String getSupportedEncoders() {
        return ENCODERS_SUPPORTED;
    }


    static {
        // If Brotli loads the value is "gzip, br", otherwise just "gzip".
        StringBuilder encodingValue = new StringBuilder(HttpHeaderValues.GZIP);
        // This static block comes after the SERVER field, so the logger is already set when
        // isBrotliAvailable runs.
        if (isBrotliAvailable()) encodingValue.append(", ").append(HttpHeaderValues.BR);

        ENCODERS_SUPPORTED = encodingValue.toString();
    }
}
