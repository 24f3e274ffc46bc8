/*
 * Marks OWNER configuration interfaces for hot reload and merged loading, with vars.properties
 * under the working directory as their shared source.
 */
package com.zoho.log360.casb.crps.config.props;

import org.aeonbits.owner.Config;

@Config.HotReload
@Config.LoadPolicy(Config.LoadType.MERGE)
@Config.Sources("file:${user.dir}/resources/properties/vars.properties")
public interface BaseProps extends Config {
    
    final String PROPERTIES_DIR = "file:${user.dir}/resources/properties/";
}
