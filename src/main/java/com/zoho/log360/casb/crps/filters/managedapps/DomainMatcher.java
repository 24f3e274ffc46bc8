/*
 * Decides whether a host name belongs to a configured set of domains, by exact string equality or
 * by wildcard patterns. Patterns without a "*" go into a hash set. Patterns with one are split
 * into labels, reversed so the top-level label comes first, and stored as a path in a trie whose
 * last node is marked. A lookup checks the set first, then reverses the candidate the same way and
 * walks the trie, where a "*" child stands for any single label and reaching a marked node is a
 * match.
 */
package com.zoho.log360.casb.crps.filters.managedapps;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * DomainMatcher handles both exact and wildcard domain matching. Wildcard
 * domains are kept in a Trie and reversed before insertion to leverage natural
 * hierarchical matching.
 */
final class DomainMatcher {
    /**
     * Each node maps a label, or "*", to a child node; isWildcard marks the node where an inserted
     * pattern ends.
     */
    static final class TrieNode {
        private final Map<String, TrieNode> children = new HashMap<>();
        private boolean isWildcard = false;

        public void insertWithWildcard(String reversedDomain) {
            String[] parts = reversedDomain.split("\\.");
            TrieNode node = this;
            for (String part : parts) {
                // Treat "*" as a special child
                String key = part.equals("*") ? "*" : part;
                // Patterns that share leading labels, such as com.example.* and com.example.api,
                // share the nodes for com and example.
                node = node.children.computeIfAbsent(key, k -> new TrieNode());
            }
            node.isWildcard = true;
        }

        public boolean matchesWithWildcard(String reversedDomain) {
            return matchHelper(this, reversedDomain.split("\\."));
        }

        public static boolean matchHelper(TrieNode root, String[] parts) {
            record Frame(TrieNode node, int index) {
            }
            Deque<Frame> stack = new ArrayDeque<>();
            stack.push(new Frame(root, 0));

            while (!stack.isEmpty()) {
                Frame current = stack.pop();
                TrieNode node = current.node();
                int index = current.index();

                // A marked node matches even when labels remain, so *.example.com matches both
                // a.example.com and x.y.example.com. Plain example.com does not match it, because
                // it runs out of labels before the "*" node is reached.
                if (node.isWildcard) {
                    return true;
                }
                if (index >= parts.length) {
                    continue;
                }

                String part = parts[index];
                TrieNode exact = node.children.get(part);
                TrieNode wildcard = node.children.get("*");

                // Push exact match, if any
                if (exact != null) {
                    // Both branches stay on the stack, so a dead end on the exact path can still
                    // be retried through the "*" child; the first marked node popped returns true.
                    stack.push(new Frame(exact, index + 1));
                }

                // Push wildcard match, if any
                if (wildcard != null) {
                    stack.push(new Frame(wildcard, index + 1));
                }
            }
            return false;
        }

    }

    private final Set<String> exactDomains = new HashSet<>();
    private final TrieNode wildcardTrie = new TrieNode();

    public void addDomain(String domain) {
        // A "*" anywhere in the string, not only a leading one, sends the pattern to the trie.
        if (domain.contains("*")) {
            String reversed = reverseDomain(domain);
            wildcardTrie.insertWithWildcard(reversed);
        } else {
            exactDomains.add(domain);
        }
    }

    public boolean matches(String domain) {
        return exactDomains.contains(domain)
                || wildcardTrie.matchesWithWildcard(reverseDomain(domain));
    }

    /**
     * Example: "a.example.com" becomes "com.example.a"; String.split drops trailing empty labels,
     * so "example.com." reverses to "com.example".
     */
    public static String reverseDomain(String domain) {
        return Arrays.stream(domain.split("\\."))
                .collect(Collectors.collectingAndThen(
                        Collectors.toCollection(ArrayDeque::new),
                        deque -> {
                            ArrayList<String> reversed = new ArrayList<>();
                            while (!deque.isEmpty()) {
                                reversed.add(deque.removeLast());
                            }
                            return String.join(".", reversed);
                        }));
    }
}
