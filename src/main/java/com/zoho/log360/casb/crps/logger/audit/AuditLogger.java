/*
 * Contract for recording one proxied transaction as audit output.
 */
package com.zoho.log360.casb.crps.logger.audit;

import com.zoho.log360.casb.crps.proxy.connection.TransactionData;

public interface AuditLogger {
    public void auditRequest(TransactionData ipActivityLog);
}
