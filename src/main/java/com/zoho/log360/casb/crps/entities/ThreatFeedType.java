/*
 * Enumerates threat feed kinds and maps each to a feed processor and to its current and full
 * version numbers read from TAConfigProps. Only IP and DOMAIN have mappings; TIP falls to the
 * default branches, so all three methods return null for it.
 */
package com.zoho.log360.casb.crps.entities;

import com.zoho.log360.casb.crps.ata.TAConfigProps;
import com.zoho.log360.casb.crps.ata.webroot.FeedsProcessorImpl;
import com.zoho.log360.casb.crps.ata.webroot.domain.DomainFeedsProcessor;
import com.zoho.log360.casb.crps.ata.webroot.ip.IPFeedsProcessor;

public enum ThreatFeedType {
    IP,
    TIP,
    DOMAIN;

    /**
     * Builds a new processor on every call instead of sharing one.
     */
    public FeedsProcessorImpl getFeedProcessor() {
        switch (this) {
            case IP:
                return new IPFeedsProcessor();
            case DOMAIN:
                return new DomainFeedsProcessor();
            default:
                return null;
        }
    }

    public Long getVersion() {
        switch (this) {
            case IP:
                return TAConfigProps.props().tfIPVersion();
            case DOMAIN:
                return TAConfigProps.props().tfDomainVersion();
            default:
                return null;
        }
    }

    public Long getFullVersion() {
        switch (this) {
            case IP:
                return TAConfigProps.props().tfIPFullVersion();
            case DOMAIN:
                return TAConfigProps.props().tfDomainFullVersion();
            default:
                return null;
        }
    }
}
