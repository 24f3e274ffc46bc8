/*
 * Turns a finished proxy transaction into one or more audit records and hands their log form to an
 * upload queue. It first fills in the log time, upload, download and total sizes and a generated
 * log UUID. A file-upload transaction is then split into one shallow clone per uploaded file. When
 * auditing is disabled, or no queue was given, the enriched transaction is only written to the
 * debug log.
 */
package com.zoho.log360.casb.crps.logger.audit;

import com.zoho.log360.casb.crps.logger.audit.logupload.LogUploadQueue;
import com.zoho.log360.casb.crps.policy.PolicyResult;
import com.zoho.log360.casb.crps.proxy.connection.TransactionData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAuditLogger implements AuditLogger {

    private static final Logger log = LoggerFactory.getLogger(DefaultAuditLogger.class);
    private final LogUploadQueue logUploadQueue;

    @Override
    public void auditRequest(TransactionData transactionData) {
        // The enrichment runs before the enabled check, so even the debug-only output carries the
        // computed sizes, time and UUID.
        ArrayList<TransactionData> transactionDataList = buildTransactionData(transactionData);
        if(!AuditLogProps.props().isEnabled()){
            SERVER.debug(transactionData.toString());
            return;
        }else if(logUploadQueue == null){
            SERVER.debug("No general audit upload queue configured for this role; skipping audit upload.");
            return;
        }
        // An IOException or InterruptedException from one item is rethrown unchecked and stops the
        // remaining items. A SkipAuditException drops only that item.
        transactionDataList.forEach( item -> {
            try {
                logUploadQueue.enqueue(item.toLog());
            } catch (IOException | InterruptedException e) {
                throw new RuntimeException(e);
            } catch (SkipAuditException e) {
                SERVER.debug(e.getMessage());
            }
        });
    }

    /**
     * Shared across all instances and incremented only under the class lock in nextCtr. As an int
     * it wraps to negative after Integer.MAX_VALUE.
     */
    static int ctr = 12345;

    private ArrayList<TransactionData> buildTransactionData(TransactionData transactionData){
        ArrayList<TransactionData> transactionDataList = new ArrayList<TransactionData>();
        // Stored in seconds, not milliseconds.
        transactionData.logTime(System.currentTimeMillis()/1000);
        transactionData.uploadSize(transactionData.traffic().uploadBytes());
        transactionData.downloadSize(transactionData.traffic().downloadBytes());
        transactionData.totalSize(transactionData.uploadSize() + transactionData.downloadSize());
        buildLogUUID(transactionData);
        // The check matches the display label "File Upload", not the filter tag.
        if(Objects.nonNull(transactionData.fileActivity()) && transactionData.fileActivity().equals(AuditLogConstants.FILE_UPLOAD)){
            // one log entry per uploaded file
            transactionData.requestUri(null);
            // The four per-file lists are read in parallel by index, with the size list setting
            // the count. Each other list must be at least as long, or get(i) throws. An empty size
            // list produces no audit entries at all.
            for(int i =0;i<transactionData.fileUploadFileSize().size();i++){
                Long fileSize = transactionData.fileUploadFileSize().get(i);
                String fileName = transactionData.fileUploadFilenames().get(i);
                String fileExtension = transactionData.fileUploadFileExtensions().get(i);
                PolicyResult filePolicyResult = transactionData.fileUploadPolicyResults().get(i);
                transactionDataList.add(transactionData.getShallowClone(fileName, fileExtension, fileSize, filePolicyResult));
            }
        }else {
            if(Objects.nonNull(transactionData.fileActivity())){
                // For example, fileName "report" with fileType "pdf" becomes "report.pdf".
                transactionData.fileName(transactionData.fileName()+"."+transactionData.fileType());
            }
            transactionDataList.add(transactionData);
        }
        return transactionDataList;
    }

    private void buildLogUUID(TransactionData transactionData){
        // The parts are joined with no separators: requestTime 100, current millis 2000, counter
        // 12345 and hostId 7 give "100200012345_casbid7".
        StringBuilder log_uuid = new StringBuilder();
        log_uuid.append(transactionData.requestTime());
        log_uuid.append(System.currentTimeMillis());
        log_uuid.append(nextCtr());
        log_uuid.append("_casbid").append(transactionData.hostId());
        transactionData.logUUID(log_uuid.toString());
    }

    private static synchronized int nextCtr() {
        return ctr++;
    }

    public DefaultAuditLogger(LogUploadQueue logUploadQueue) {
        this.logUploadQueue = logUploadQueue;
    }

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

}
