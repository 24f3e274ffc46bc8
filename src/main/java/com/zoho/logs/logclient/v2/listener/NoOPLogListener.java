/*
 * Listener bound to one log-type key whose only override, onShorten, returns null for every
 * record; all other behaviour is inherited from LogListener.
 */
package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.logclient.v2.json.ZLMap;
import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

public final class NoOPLogListener extends LogListener{

    public NoOPLogListener(ProjectServiceLogTypeNames idKey)
    {
        super(idKey);
    }

    @Override
    public String onShorten(ProjectServiceLogTypeNames idKey, ZLMap log)
    {
        return null;
    }
}
