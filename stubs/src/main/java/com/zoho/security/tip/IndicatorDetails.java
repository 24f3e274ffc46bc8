/*
 * Stand-in for the threat-intel lookup library (com.zoho.security.tip), which no registry serves:
 * what is known of a listed indicator: its confidence score and categories.
 */
package com.zoho.security.tip;

import java.util.List;

public class IndicatorDetails {

    private final int confidenceScore;
    private final List<IndicatorCategory> indicatorCategories;

    public IndicatorDetails(int confidenceScore, List<IndicatorCategory> indicatorCategories) {
        this.confidenceScore = confidenceScore;
        this.indicatorCategories = indicatorCategories;
    }

    public int getConfidenceScore() {
        return confidenceScore;
    }

    public List<IndicatorCategory> getIndicatorCategories() {
        return indicatorCategories;
    }
}
