package com.zoho.logs.logclient.v2.listener;

import com.zoho.logs.logclient.v2.key.ProjectServiceLogTypeNames;

/**
 * Base of the listeners the library itself installs.
 */
public abstract class LogListenerInternal extends LogListener {

    protected LogListenerInternal(ProjectServiceLogTypeNames idKey) {
        super(idKey);
    }
}
