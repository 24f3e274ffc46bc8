/*
 * Listener for one log-type key that passes every record through untouched: onMessage always
 * answers false, onShorten always returns null, and order reports 1000.
 */
package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

public final class MetricsLogListener extends LogListenerInternal {


    public MetricsLogListener(ProjectServiceLogTypeNames idKey)
    {
        super(idKey);
    }

    @Override
    public boolean onMessage(ProjectServiceLogTypeNames idKey, ZLMap log) {
        return false;
    }

    @Override
    public String onShorten(ProjectServiceLogTypeNames idKey, ZLMap log) {
        return null;
    }

    @Override
    public int order() {
        return 1000;
    }

}
