/*
 * Wraps the text passed to a regex Matcher. The deadline is fixed once, from the timeout, at
 * construction, and charAt checks the clock before every read. subSequence returns a wrapper with
 * that same deadline, so slices taken by the matcher don't restart the clock; length and toString
 * skip the check.
 */
package com.zoho.logs.common.regex;

import java.util.regex.Pattern;

/**
 * Input for a regex match that stops a runaway match: once the time is up, the next character
 * the matcher reads throws IllegalStateException.
 */
public class TimeOutCharSequence implements CharSequence {

    private final CharSequence inner;
    private final int timeOutMillis;
    private final long deadline;
    private final Pattern pattern;

    public TimeOutCharSequence(CharSequence inner, int timeOutMillis, Pattern pattern) {
        this(inner, timeOutMillis, System.currentTimeMillis() + timeOutMillis, pattern);
    }

    private TimeOutCharSequence(CharSequence inner, int timeOutMillis, long deadline, Pattern pattern) {
        this.inner = inner;
        this.timeOutMillis = timeOutMillis;
        this.deadline = deadline;
        this.pattern = pattern;
    }

    @Override
    public char charAt(int index) {
        // The comparison is strict, so with a timeout of 0 reads still pass until the clock moves
        // past the millisecond of construction.
        if (System.currentTimeMillis() > deadline) {
            throw new IllegalStateException("Regex match timed out after " + timeOutMillis + " ms for pattern " + pattern);
        }
        return inner.charAt(index);
    }

    @Override
    public int length() {
        return inner.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new TimeOutCharSequence(inner.subSequence(start, end), timeOutMillis, deadline, pattern);
    }

    @Override
    public String toString() {
        return inner.toString();
    }
}
