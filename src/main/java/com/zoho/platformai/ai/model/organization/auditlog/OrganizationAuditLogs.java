/*
 * One page of audit entries, filled by OpenAIOrganizationAuditLogResponseImpl; firstId, lastId and
 * hasMore come from first_id, last_id and has_more.
 */
package com.zoho.platformai.ai.model.organization.auditlog;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A page of an organisation's audit log.
 */
@Getter
@Setter
public class OrganizationAuditLogs {
    /**
     * Starts empty so the parser can add entries through getLogs().
     */
    private List<AuditLog> logs = new ArrayList<>();
    private String firstId;
    private String lastId;
    private boolean hasMore;

    @Getter
    @Setter
    public static class AuditLog {
        private String id;
        private String type;
        private long effectiveAt;
        private String actor;
    }
}
