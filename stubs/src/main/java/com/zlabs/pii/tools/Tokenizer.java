/*
 * Stand-in for the PII detection library com.zlabs.pii, which no registry serves: splits a text
 * into words (PIIQuery takes them, but its rules read the text itself).
 */
package com.zlabs.pii.tools;

import java.util.Arrays;

public class Tokenizer {

    public Tokenizer(boolean lowerCase) {
    }

    /**
     * Words split at white space, with the punctuation around them (not inside, as in an e-mail address) taken off.
     */
    public String[] tokenize(String text) {
        return Arrays.stream(text.trim().split("\\s+"))
                .map(word -> word.replaceAll("^\\p{Punct}+|\\p{Punct}+$", ""))
                .filter(word -> !word.isEmpty())
                .toArray(String[]::new);
    }

    /**
     * Words split at every character that is not a letter or digit.
     */
    public String[] token_search(String text) {
        return Arrays.stream(text.split("[^\\p{L}\\p{N}]+")).filter(word -> !word.isEmpty()).toArray(String[]::new);
    }
}
