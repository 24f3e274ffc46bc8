/*
 * Unchecked exception that the audit logger catches to drop a single entry, logging only its
 * message at debug level.
 */
package com.zoho.log360.casb.crps.logger.audit;

public class SkipAuditException extends RuntimeException {
    public SkipAuditException(String message) {
        super(message);
    }
}
