/*
 * Reads each data entry of an audit log answer into an AuditLog, then copies the paging fields
 * first_id, last_id and has_more.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.organization.auditlog.OrganizationAuditLogs;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses an organisation audit log page; the actor is the acting user's email or the API key's id.
 */
public class OpenAIOrganizationAuditLogResponseImpl {

    public static OrganizationAuditLogs getResponse(HashMap<String, Object> responseMap) throws AIException {
        // The answer is checked first, so an error answer throws before any entry is read.
        OpenAIErrorUtil.checkError(responseMap);
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        OrganizationAuditLogs auditLogs = new OrganizationAuditLogs();
        // A missing data array gives a page with no entries.
        JSONArray data = responseObj.optJSONArray("data", new JSONArray());
        for (int i = 0; i < data.length(); i++) {
            JSONObject logObj = data.getJSONObject(i);
            OrganizationAuditLogs.AuditLog log = new OrganizationAuditLogs.AuditLog();
            log.setId(logObj.optString("id", null));
            log.setType(logObj.optString("type", null));
            // A missing effective_at becomes 0.
            log.setEffectiveAt(logObj.optLong("effective_at"));
            JSONObject actor = logObj.optJSONObject("actor", new JSONObject());
            JSONObject session = actor.optJSONObject("session", new JSONObject());
            JSONObject apiKey = actor.optJSONObject("api_key", new JSONObject());
            // A session user wins over an API key: an actor with both gives the user's email; with
            // neither, or with a user lacking an email, the actor is null.
            log.setActor(session.has("user") ? session.getJSONObject("user").optString("email", null) : apiKey.optString("id", null));
            auditLogs.getLogs().add(log);
        }
        auditLogs.setFirstId(responseObj.optString("first_id", null));
        auditLogs.setLastId(responseObj.optString("last_id", null));
        // A missing has_more reads as false.
        auditLogs.setHasMore(responseObj.optBoolean("has_more"));
        return auditLogs;
    }
}
