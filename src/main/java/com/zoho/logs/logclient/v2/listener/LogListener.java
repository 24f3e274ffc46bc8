package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

/**
 * Sees each record of one log stream before it is sent. Listeners run by ascending order();
 * onMessage returns true to throttle (drop) the record, and onShorten may give a shortened form
 * of it, or null for none.
 */
public abstract class LogListener {

    protected final ProjectServiceLogTypeNames idKey;

    protected LogListener(ProjectServiceLogTypeNames idKey) {
        this.idKey = idKey;
    }

    public boolean onMessage(ProjectServiceLogTypeNames idKey, ZLMap log) {
        return false;
    }

    public abstract String onShorten(ProjectServiceLogTypeNames idKey, ZLMap log);

    public int order() {
        return 0;
    }
}
