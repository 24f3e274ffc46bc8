/*
 * Checks that AppNamedRegexPattern maps named groups to the text they captured, returns null when
 * nothing matches, and ends a catastrophically backtracking match within a time limit by throwing
 * IllegalStateException.
 */
package com.zoho.logs.common.regex;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppNamedRegexPatternTest {

    @Test
    void capturesNamedGroups() {
        AppNamedRegexPattern pattern = AppNamedRegexPattern.compile("(?<user>\\w+)@(?<host>[\\w.]+)");
        Map<String, Object> captures = pattern.captures("mail from alice@example.com today");
        assertEquals("alice", captures.get("user"));
        assertEquals("example.com", captures.get("host"));
        // The overload with a leading 1 is expected to return a map with a single capture entry.
        assertEquals(1, pattern.captures(1, "alice@example.com").size());
        assertNull(pattern.captures("no address here"));
    }

    @Test
    void catastrophicPatternTimesOut() {
        AppNamedRegexPattern pattern = AppNamedRegexPattern.compile("((?<run>a+)+)+b");
        // Nested quantifiers over 30 a's with no b cause exponential backtracking; the 200 limit
        // must stop it well inside five seconds.
        String input = "a".repeat(30) + "c";
        long start = System.currentTimeMillis();
        assertThrows(IllegalStateException.class, () -> pattern.captures(input, 200));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
