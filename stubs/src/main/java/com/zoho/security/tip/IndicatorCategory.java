/*
 * Stand-in for the threat-intel lookup library (com.zoho.security.tip), which no registry serves:
 * one category an indicator is listed under (e.g. "malware").
 */
package com.zoho.security.tip;

public class IndicatorCategory {

    private final String indicatorType;

    public IndicatorCategory(String indicatorType) {
        this.indicatorType = indicatorType;
    }

    public String getIndicatorType() {
        return indicatorType;
    }
}
