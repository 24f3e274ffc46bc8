/*
 * Holds the settings for one listening port: port number, boss and worker thread counts, the
 * ConnectionHandler, the buffer size allocator, selector and reusable-buffer flags and an optional
 * SSLContext. Each instance also fetches a per-port health-check counter from the agent metrics
 * registry in its constructor. checkValues enforces the minimum settings before the options are
 * used to start listening.
 */
package com.zoho.logs.manager.communication;

import com.zoho.logs.common.exception.LogManagerException;
import com.zoho.logs.logclient.v2.metrics.AgentMetricsRegistry;
import com.zoho.logs.manager.communication.buffer.allocator.BufferSizeAllocator;
import com.zoho.logs.shaded.com.codahale.metrics.Counter;

import java.util.Collections;

import javax.net.ssl.SSLContext;

public class PortOptions {

    private int port;

    private int numOfBossThreads;

    private Counter mmIPCounter;

    private int numOfWorkerThreads;

    private String displayStr;

    private ConnectionHandler handler;

    private BufferSizeAllocator alloc;

    private boolean optimizedSelector;

    private SSLContext sslContext;

    private boolean reusableBuffer;

    /**
     * Uses one boss thread and no SSL context, so isSSLNeeded returns false.
     */
    public PortOptions(int port, int numOfWorkerThreads, ConnectionHandler handler, BufferSizeAllocator alloc, boolean optimizedSelector, boolean reusableBuffer)
    {
        this(port, 1, numOfWorkerThreads, handler, alloc, optimizedSelector, null, reusableBuffer);
    }

    /**
     * Uses one boss thread with the given SSL context; a null context means no SSL.
     */
    public PortOptions(int port, int numOfWorkerThreads, ConnectionHandler handler, BufferSizeAllocator alloc, boolean optimizedSelector, SSLContext sslContext, boolean reusableBuffer)
    {
        this(port, 1, numOfWorkerThreads, handler, alloc, optimizedSelector, sslContext, reusableBuffer);
    }

    public PortOptions(int port, int numOfBossThreads, int numOfWorkerThreads, ConnectionHandler handler, BufferSizeAllocator alloc, boolean optimizedSelector, boolean reusableBuffer)
    {
        this(port, numOfBossThreads, numOfWorkerThreads, handler, alloc, optimizedSelector, null, reusableBuffer);
    }

    /**
     * Sets port, boss and worker counts to 0.
     */
    public PortOptions(ConnectionHandler handler, BufferSizeAllocator alloc, boolean optimizedSelector, boolean reusableBuffer)
    {
        this(0, 0, 0, handler, alloc, optimizedSelector, null, reusableBuffer);
    }

    /**
     * Every other constructor delegates here; the display string is derived from the port, e.g.
     * port 514 gives "ListenOnPort:514".
     */
    public PortOptions(int port,
            int numOfBossThreads,
            int numOfWorkerThreads,
            ConnectionHandler handler,
            BufferSizeAllocator alloc,
            boolean optimizedSelector,
            SSLContext sslContext,
            boolean reusableBuffer)
    {
        this.port = port;
        this.numOfWorkerThreads = numOfWorkerThreads;
        this.numOfBossThreads = numOfBossThreads;
        this.handler = handler;
        this.alloc = alloc;
        this.optimizedSelector = optimizedSelector;
        this.reusableBuffer = reusableBuffer;
        this.sslContext = sslContext;
        this.displayStr = "ListenOnPort:"+this.port;
        // The counter is named "MMPortCheck" and tagged with this port as its id, with no other
        // distinguishing tag.
        mmIPCounter = AgentMetricsRegistry.getOrAddCounter("MMPortCheck", "MM IP Health Check ", "count", Collections.singletonMap("id", port), false);
    }

    public int getPort()
    {
        return port;
    }

    public Counter getMmIPCounter() {
        return mmIPCounter;
    }

    public int getNumOfBossThreads()
    {
        return numOfBossThreads;
    }

    public int getNumOfWorkerThreads()
    {
        return numOfWorkerThreads;
    }

    public String getDisplayStr()
    {
        return displayStr;
    }

    public ConnectionHandler getHandler()
    {
        return handler;
    }

    public BufferSizeAllocator getAllocator()
    {
        return alloc;
    }

    /**
     * Lets callers test for an allocator without triggering the exception that checkValues throws.
     */
    public boolean isAllocatorAvailable()
    {
        return alloc != null;
    }

    public void setOptimizedSelector(boolean optimizedSelector) {
        this.optimizedSelector = optimizedSelector;
    }

    public boolean isReusableBuffer() {
        return reusableBuffer;
    }

    public boolean isOptimizedSelector()
    {
        return this.optimizedSelector;
    }

    public SSLContext getSSLContext()
    {
        return this.sslContext;
    }

    public boolean isSSLNeeded()
    {
        return this.sslContext != null;
    }

    /**
     * Checks run in order (boss threads, allocator, handler) and only the first missing setting is
     * reported; a boss count of 0, as the four-argument constructor sets, makes this throw.
     */
    public void checkValues() throws Exception
    {

        if(numOfBossThreads == 0)
        {
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.BOSS_THREAD_ZERO, "At least one boss thread must be created");
        }

        if(alloc == null)
        {
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.BUFFER_SIZE_ALLOCATOR_NOT_SET, "Buffer Size Allocator Not Set");
        }

        if(handler == null)
        {
            throw new LogManagerException(LogManagerException.LogManagerErrorCodes.CONNECTION_HANDLER_NOT_SET, "Connection Handler is not assigned");
        }
    }
}
