/*
 * Pairs a reputation score with a JSON array of categories, rendering the categories comma-joined,
 * or as a dash when null or empty.
 */
package com.zoho.log360.casb.crps.entities;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public record ThreatSourceData (int reputation, JSONArray categories) {

    public String categoriesStr() {
        return Objects.nonNull(categories()) && !categories().isEmpty()
                ? StringUtils.join(categories(), ",")
                : "-";
    }
    
}
