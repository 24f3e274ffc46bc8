/*
 * Adapts the proxy to the Service lifecycle by delegating start and stop to one ProxyFrontend
 * built from the given configuration. start reports true whenever the frontend starts without
 * throwing.
 */
package com.zoho.log360.casb.crps.proxy;

import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.frontend.ProxyFrontend;
import com.zoho.log360.casb.crps.services.Service;

public class ProxyServer implements Service
{
    private final ProxyFrontend proxyFrontend;

    public ProxyServer(final ProxyConfig proxyConfig)
    {
        this.proxyFrontend = new ProxyFrontend(proxyConfig);
    }

    @Override
    public boolean start() throws InterruptedException
    {
        this.proxyFrontend.start();
        return true;
    }

    @Override
    public void stop() throws InterruptedException
    {
        this.proxyFrontend.stop();
    }
}
