/*
 * Gives a typed view of server.properties, covering domains, ports, listen mode, transformer
 * settings, deployment and role. props returns one cached instance.
 */
package com.zoho.log360.casb.crps.config.props;

import com.zoho.log360.casb.crps.config.TransformerType;

import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigCache;

@Config.Sources("file:${user.dir}/resources/properties/server.properties")
public interface ServerProps extends BaseProps {

    @Key("com.zoho.log360.server.domain.crps")
    String proxyDomain();

    @Key("com.zoho.log360.server.domain.nimbus")
    String nimbusDomain();

    @Key("com.zoho.log360.server.domain") 
    String domain();

    @Key("com.zoho.log360.server.http.port")
    int httpPort();

    @Key("com.zoho.log360.server.https.port")
    int httpsPort();

    @DefaultValue("both")
    @Key("com.zoho.log360.server.listen.mode")
    String listenMode();

    @Key("com.zoho.log360.server.backend.port")
    int backendPort();

    @Key("com.zoho.log360.server.nimbusMode")
    boolean nimbusMode();

    @Key("com.zoho.log360.server.transformer.port")
    int transformerPort();

    @Key("com.zoho.log360.server.node.path")
    String nodePath();

    /**
     * The text is converted to a TransformerType constant by name, so it must match a constant;
     * NODE is used when the key is absent.
     */
    @DefaultValue("NODE")
    @Key("com.zoho.log360.server.transformer.service")
    TransformerType transformerService();

    @DefaultValue("US")
    @Key("com.zoho.log360.server.product.deployment")
    String deployment();

    @Key("com.zoho.log360.server.transformer.host")
    String transformerHost();

    @DefaultValue("all")
    @Key("com.zoho.log360.server.role")
    String role();

    static ServerProps props() {
        return ConfigCache.getOrCreate(ServerProps.class, System.getProperties()); }
}
