package com.zoho.platformai.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A trie of words (the PII masks) that finds them in a text, and a word begun but cut off at the
 * text's end, such as a mask split across two stream chunks.
 */
public class TrieNode {

    private final HashMap<Character, TrieNode> children = new HashMap<>();
    private boolean word;

    public static TrieNode createHead() {
        return new TrieNode();
    }

    public void insertWord(String text) {
        TrieNode node = this;
        for (char c : text.toCharArray()) {
            node = node.children.computeIfAbsent(c, k -> new TrieNode());
        }
        node.word = true;
    }

    /**
     * The words found from left to right, each with its first and last index. A word still open
     * at the end of the text is the last result, with end index -1 and isWord false.
     */
    public List<Result> findWords(String text) {
        List<Result> results = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            TrieNode node = this;
            int i = start;
            while (i < text.length() && (node = node.children.get(text.charAt(i))) != null && !node.word) {
                i++;
            }
            if (node != null && node.word) {
                results.add(new Result(start, i, true));
                start = i + 1;
                continue;
            }
            if (i == text.length() && node != null && node != this) {
                results.add(new Result(start, -1, false));
                break;
            }
            start++;
        }
        return results;
    }

    public static class Result {
        private final int startIndex;
        private final int endIndex;
        private final boolean word;

        Result(int startIndex, int endIndex, boolean word) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.word = word;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public boolean isWord() {
            return word;
        }
    }
}
