/*
 * Holds the mutable state of one client connection, shared by the frontend pipeline handlers.
 * FrontendChannelInitializer creates it with the SSL session and frontend channel, which stay
 * fixed for its lifetime, and sets the backend pool right after. Lombok generates fluent setters
 * that return this, so calls can be chained.
 */
package com.zoho.log360.casb.crps.proxy.connection;

import com.zoho.log360.casb.crps.proxy.backend.BackendChannel;
import com.zoho.log360.casb.crps.proxy.backend.BackendChannelPool;
import com.zoho.log360.casb.crps.proxy.frontend.FrontendChannel;
import com.zoho.log360.casb.crps.proxy.ssl.SslSession;

import io.netty.util.concurrent.Promise;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true, chain = true)
public class ConnectionContext {

    private final SslSession sslSession;
    private final FrontendChannel fChannel;
    private TransactionContext transactionCtx;
    private BackendChannelPool bChannelPool;
    private BackendChannel bChannel;
    private Promise<Void> alpnComplete;
    private String alpnNegotiatedProtocol;

    private boolean isWebsocketRequest;

    /**
     * Drops only the current transaction; the backend channel, ALPN result and websocket flag stay
     * for later requests on the same connection.
     */
    public void clearCtx() {
		transactionCtx = null;
	}

}
