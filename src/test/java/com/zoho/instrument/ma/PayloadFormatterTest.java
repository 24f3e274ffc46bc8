package com.zoho.instrument.ma;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A manager call as MICSHTTPInvoker sends it, read back into the called method and its arguments. */
class PayloadFormatterTest {

    @Test
    void aCallsArgumentsComeBackAsTheyWereSent() throws Exception {
        var method = IFieldManager.class.getMethod("setData", String.class, long.class, double.class);

        PayloadFormatter.ClassVO call = PayloadFormatter.deCompress(PayloadFormatter.compress(method, "x", 5L, 2.0));

        assertEquals("FM9", call.getMethodID());
        assertArrayEquals(new Object[] {"x", 5L, 2.0}, call.args);
    }
}
