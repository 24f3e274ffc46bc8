/*
 * Reads the audit log settings from a properties file under the working directory: the on/off
 * switch, thread counts, file and queue limits, scheduler timing, the local log path and the
 * notify flag.
 */
package com.zoho.log360.casb.crps.logger.audit;

import com.zoho.log360.casb.crps.config.props.BaseProps;

import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigCache;

/**
 * ${user.dir} is expanded to the JVM working directory, so the file is looked up relative to where
 * the process was started.
 */
@Config.Sources("file:${user.dir}/resources/properties/auditlog.properties")
public interface AuditLogProps extends Config, BaseProps {

    @Key("com.zoho.log360.auditlog.enabled")
    public boolean isEnabled();

    @Key("com.zoho.log360.auditlog.numLogSchedulers")
    public int numSchedulers();

    @Key("com.zoho.log360.auditlog.numLogProcessors")
    public int numProcessors();

    @Key("com.zoho.log360.auditlog.numFileUploaders")
    public int numUploaders();

    @Key("com.zoho.log360.auditlog.maxLogFilesInMemory")
    public int maxLogFilesInMemory();

    @Key("com.zoho.log360.auditlog.logScheduler.initialDelaySecs")
    public long initialDelay();

    @Key("com.zoho.log360.auditlog.logScheduler.delaySecs")
    public long delay();

    @Key("com.zoho.log360.auditlog.maxBytesPerFile")
    public int maxBytesPerFile();

    @Key("com.zoho.log360.auditlog.maxLogsPerFile")
    public int maxLogsPerFile();

    @Key("com.zoho.log360.auditlog.maxQueueSize")
    public int maxQueueSize();

    @Key("com.zoho.log360.auditlog.local.logsPath")
    public String localLogsPath();

    @Key("com.zoho.log360.auditlog.ccNotify")
    public boolean ccNotify();

    /**
     * Returns one cached instance per class, created on the first call with the JVM system
     * properties passed in as imported properties. Repeated calls therefore share the same
     * instance and do not reload it.
     */
    static AuditLogProps props() {
        return ConfigCache.getOrCreate(AuditLogProps.class, System.getProperties());
    }
}
