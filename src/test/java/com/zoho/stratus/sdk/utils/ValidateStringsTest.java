/*
 * Checks what Validate returns or throws for good, blank, null, zero and null-boxed arguments, and
 * how Strings treats empty and blank text, splits lists and encodes bytes.
 */
package com.zoho.stratus.sdk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class ValidateStringsTest {

    @Test
    void blankParametersAreRefusedAndGoodOnesReturned() {
        assertEquals("bucket", Validate.paramNotBlank("bucket", "bucketName"));
        assertThrows(IllegalArgumentException.class, () -> Validate.paramNotBlank("  ", "bucketName"));
        // Null is refused with NullPointerException, unlike a blank string, which gives
        // IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> Validate.paramNotBlank(null, "bucketName"));
        // Zero does not count as positive.
        assertThrows(IllegalArgumentException.class, () -> Validate.isPositive(0, "maxKeys"));
        assertEquals(null, Validate.isPositiveOrNull((Long) null, "expires-after"));
    }

    @Test
    void emptyBlankAndSlices() {
        assertTrue(Strings.isEmpty(""));
        assertFalse(Strings.isEmpty(" "));
        assertTrue(Strings.isBlank(" "));
        // Pieces are trimmed and blank ones dropped: " en" becomes en, the " " piece disappears,
        // and fr-CA is kept.
        assertEquals(List.of("en", "fr-CA"), Strings.slicer(" en, ,fr-CA", ','));
        assertEquals("AQID", Strings.toBase64(new byte[] {1, 2, 3}));
    }
}
