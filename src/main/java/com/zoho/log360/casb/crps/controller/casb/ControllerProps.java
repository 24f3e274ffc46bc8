/*
 * Typed access to controller hostnames and endpoint paths, read through the OWNER library from
 * cc.properties under the working directory. Each method returns the value of the property key in
 * its annotation.
 */
package com.zoho.log360.casb.crps.controller.casb;

import com.zoho.log360.casb.crps.config.props.BaseProps;

import java.util.Map;

import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigCache;

/**
 * ${user.dir} is expanded to the process working directory, so the file is looked up relative to
 * where the JVM was started.
 */
@Config.Sources({ "file:${user.dir}/resources/properties/cc.properties" })
public interface ControllerProps extends BaseProps {

    @Key("com.zoho.log360.cc.l3c.hostname")
    String l3chostname();

    @Key("com.zoho.log360.cc.cp.hostname")
    String cphostname();

    @Key("com.zoho.log360.cc.endpoint.appDetails")
    String accessDataEndpoint();

    @Key("com.zoho.log360.cc.endpoint.controlPolicies")
    String controlPoliciesEndpoint();

    @Key("com.zoho.log360.cc.endpoint.getTFDetails")
    String getTFDetailsEndpoint();

    @Key("com.zoho.log360.cc.endpoint.getServicePublicKey")
    String getServicePublicKey();

    @Key("com.zoho.log360.cc.endpoint.logUploadNotification")
    String logUploadNotificationEndpoint();

    @Key("com.zoho.log360.cc.endpoint.licenseCheck")
    String licenseCheckEndpoint();

    static ControllerProps props() {
        // ConfigCache keeps one instance per class, so repeated calls don't reread the file;
        // system properties are passed in as imports.
        return ConfigCache.getOrCreate(ControllerProps.class, System.getProperties());
    }

}
