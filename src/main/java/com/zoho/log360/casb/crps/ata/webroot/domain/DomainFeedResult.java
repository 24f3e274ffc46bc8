/*
 * Pairs the trie built from one feed file with the app entries inserted into it.
 */
package com.zoho.log360.casb.crps.ata.webroot.domain;

import lombok.Builder;
import lombok.Getter;
import org.json.JSONArray;

@Builder
@Getter
public
class DomainFeedResult {
    private final DomainTrie trie;
    private final JSONArray filteredApps;
}
