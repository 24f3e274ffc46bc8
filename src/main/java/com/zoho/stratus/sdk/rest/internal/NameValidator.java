/*
 * Checks organization, key and bucket names against character and format rules. Each check either
 * returns false or throws IllegalArgumentException on the first rule broken, depending on its
 * throwOnError flag. All failures go through one private helper, so both modes share the same
 * messages. A name that passes every check returns true.
 */
package com.zoho.stratus.sdk.rest.internal;

import java.util.regex.Pattern;

public final class NameValidator {

    /**
     * Characters that a key name may not contain anywhere.
     */
    private static final char[] INVALID_CHARS = {'\\', '<', '>', '|','"'};

    private final static int BUCKET_NAME_MIN_LENGTH = 3;
    private final static int BUCKET_NAME_MAX_LENGTH = 63;

    private final static Pattern IP_ADDRESS_PATTERN = Pattern.compile("(\\d+\\.){3}\\d+");

    /**
     * Accepts any mix of letters, digits and '-', including an empty name. Character.isLetter and
     * isDigit also accept non-ASCII letters and digits.
     */
    public static boolean validateOrganizationName(final String organizationName, final boolean throwOnError) {
        if (organizationName == null) {
            return exception(throwOnError, "organization name cannot be null");
        }
        // Organization names are limited to alphanumeric characters and hyphen (-)
        for (int i = 0; i < organizationName.length(); i++) {
            final var ch = organizationName.charAt(i);
            if (!Character.isDigit(ch) && !Character.isLetter(ch) && ch != '-') {
                return exception(throwOnError, "organization name cannot contain '" + ch + "'");
            }
        }
        return true;
    }

    /**
     * Scans each character of the key once. It rejects members of INVALID_CHARS and any character
     * that isNonPrintable flags, reporting the first offender in the message.
     */
    public static boolean validateKeyName(final String key, final boolean throwOnError) {

        if (key == null) {
            return exception(throwOnError, "key name can not be null");
        }

        int keyLength = key.length();
        int keyLastCharIndex = keyLength - 1;

        int invalidCharacterSetLength = INVALID_CHARS.length;
        int invalidCharacterSetLastCharIndex = invalidCharacterSetLength - 1;

        for (int i = 0; i < keyLength; i++) {
            final char ch = key.charAt(i);

            for (int j = 0; j < invalidCharacterSetLength; j++) {
                if (INVALID_CHARS[j] == ch) {
                    if (Character.isHighSurrogate(ch)) {

                        if (j == invalidCharacterSetLastCharIndex) {
                            return exception(throwOnError, "key name cannot contain '" + ch + "'");

                        } else if (i < keyLastCharIndex) {
                            char next = key.charAt(i + 1);

                            if (INVALID_CHARS[j + 1] == next)
                                return exception(throwOnError, "key name cannot contain '" + ch + "'");
                        }
                    } else {
                        return exception(throwOnError, "key name cannot contain '" + ch + "'");
                    }
                }
            }
            // Runs for every character, not just listed ones, so a tab or a U+FFFF also fails the
            // key.
            if (isNonPrintable(ch))
                return exception(throwOnError, "key name cannot contain non-printable character '" + ch + "'");
        }
        return true;
    }

    /**
     * Rules are checked in order: null, length, IP-address form, then per character. A
     * 70-character name fails on length even if it is also uppercase.
     */
    public static boolean validateBucketName(final String bucketName, final boolean throwOnError) {
        if (bucketName == null) {
            return exception(throwOnError, "Bucket name can not be null");
        }

        // Length is measured in chars: "ab" fails, and 3 to 63 characters pass this step.
        if (bucketName.length() < BUCKET_NAME_MIN_LENGTH || bucketName.length() > BUCKET_NAME_MAX_LENGTH)
            return exception(throwOnError, "Bucket name should contain " + BUCKET_NAME_MIN_LENGTH
                    + " to " + BUCKET_NAME_MAX_LENGTH + " characters");

        if (IP_ADDRESS_PATTERN.matcher(bucketName).matches())
            return exception(throwOnError, "Bucket name must not be formatted as an IP Address");

        // '\0' marks that no character has been seen yet, so the period and dash cases can detect
        // a leading character.
        char previous = '\0';

        for (int i = 0; i < bucketName.length(); i++) {

            char next = bucketName.charAt(i);

            // Uppercase ASCII gets its own message before the general character check below.
            if (next >= 'A' && next <= 'Z')
                return exception(throwOnError, "Bucket name can not contain uppercase characters");

            switch (next) {
                case '\t':
                case '\n':
                case '\r':
                case ' ':
                    return exception(throwOnError, "Bucket name can not contain white space or carriage return");
                case '.':
                    if (previous == '\0')
                        return exception(throwOnError, "Bucket name can not begin with a period");

                    if (previous == '.')
                        return exception(throwOnError, "Bucket name can not contain two consecutive periods");

                    if (previous == '-')
                        return exception(throwOnError, "Bucket name can not contain dashes next to periods");

                    if (i == bucketName.length() - 1)
                        return exception(throwOnError, "Bucket name can not end with \'.\'");
                    break;
                // A dash followed by a period is caught in the period case, and a period followed
                // by a dash here. The case ends without a break, but it is the last in the switch,
                // so nothing falls through.
                case '-':
                    if (previous == '.')
                        return exception(throwOnError, "Bucket name can not contain dashes next to periods");

                    if (previous == '\0')
                        return exception(throwOnError, "Bucket name can not begin with a \'-\'");

                    if (i == bucketName.length() - 1)
                        return exception(throwOnError, "Bucket name can not end with \'-\'");
            }

            // Anything outside lowercase ASCII letters, digits and '-' fails here, e.g. '_' or
            // 'é'.
            if (unsupportedChar(next))
                return exception(throwOnError, "Bucket name can not contain \'" + next + "\'");
            previous = next;
        }
        return true;
    }

    /**
     * Flags ISO control characters, U+FFFF, characters in no Unicode block, and characters in the
     * Specials block (U+FFF0 to U+FFFF).
     */
    private static boolean isNonPrintable(final char ch) {
        Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(ch);

        return (Character.isISOControl(ch) || ch == 0xffff || unicodeBlock == null
                || unicodeBlock == Character.UnicodeBlock.SPECIALS);
    }


    /**
     * True for any char that is not '-', a digit '0'-'9' or a lowercase letter 'a'-'z'.
     */
    private static boolean unsupportedChar(final char ch) {
    if (ch == '-') {
        return false;
    }
    return ch < '0' || (ch > '9' && ch < 'a') || ch > 'z';
}

    /**
     * Always returns false when it does not throw, so callers return its result directly.
     */
    private static boolean exception(final boolean throwOnError, final String errorMessage) {
        if (throwOnError)
            throw new IllegalArgumentException(errorMessage);
        return false;
    }
}
