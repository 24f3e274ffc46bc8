/*
 * Maps domains to DomainInfo by storing them one label at a time, starting from the top-level
 * label, so a registered domain also covers its subdomains. insert attaches the info at the node
 * for the domain's last label; lookup follows the same path and returns the deepest info found on
 * it. Nodes use plain HashMaps, so a trie is built completely before it is published.
 */
package com.zoho.log360.casb.crps.ata.webroot.domain;

import java.util.HashMap;
import java.util.Map;

public class DomainTrie {

    private final TrieNode root;

    public DomainTrie() {
        this.root = new TrieNode("");
    }

    public void insert(String domain, DomainInfo domainInfo) {
        if (domain == null || domain.isEmpty()) {
            return;
        }

        if (domainInfo == null) {
            throw new IllegalArgumentException("domainInfo cannot be null");
        }

        // Splitting on literal dots and reversing turns mail.example.com into com, example, mail.
        String[] parts = domain.split("\\.");

        String[] reversedParts = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            reversedParts[i] = parts[parts.length - 1 - i];
        }

        TrieNode current = root;

        for (String part : reversedParts) {
            current = current.children
                    .computeIfAbsent(part, TrieNode::new);
        }

        // Inserting the same domain again replaces the earlier info.
        current.domainInfo = domainInfo;
    }

    public DomainInfo lookup(String domain) {
        if (domain == null || domain.isEmpty()) {
            return null;
        }

        String[] parts = domain.split("\\.");

        String[] reversedParts = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            reversedParts[i] = parts[parts.length - 1 - i];
        }

        TrieNode current = root;
        DomainInfo lastKnownDomainInfo = null;

        // Walk from the top-level label down; the deepest matching entry wins
        for (String part : reversedParts) {
            // With only example.com inserted, a lookup of a.b.example.com matches com and then
            // example (recording its info), stops at b, and returns the info for example.com.
            current = current.children.get(part);

            if (current == null) {
                break;
            }

            if (current.domainInfo != null) {
                lastKnownDomainInfo = current.domainInfo;
            }
        }

        return lastKnownDomainInfo;
    }

    static class TrieNode {
        final String key;
        DomainInfo domainInfo;
        final Map<String, TrieNode> children;

        TrieNode(String key) {
            this.key = key;
            this.domainInfo = null;
            this.children = new HashMap<>();
        }
    }
}
