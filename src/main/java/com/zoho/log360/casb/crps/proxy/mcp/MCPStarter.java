/*
 * Boots the MCP gateway process. `main` sends `System.out` and `System.err` into the `SERVER_OUT`
 * logger, installs a default uncaught-exception handler and registers BouncyCastle. It then wires
 * the controllers, catalog sync, audit uploader and queue, geolocator and proxy server into a
 * `Starter`, starts them and stops them again on JVM shutdown. A startup failure is logged rather
 * than rethrown, so `main` returns normally either way. The instance methods keep their own
 * service list, started first to last and stopped last to first.
 */
package com.zoho.log360.casb.crps.proxy.mcp;

import com.zoho.log360.casb.crps.Starter;
import com.zoho.log360.casb.crps.config.ProxyConfigCreator;
import com.zoho.log360.casb.crps.controller.ipservice.IPServiceController;
import com.zoho.log360.casb.crps.controller.mcp.SecureAIController;
import com.zoho.log360.casb.crps.geolocator.GeoLocator;
import com.zoho.log360.casb.crps.logger.audit.AuditLogProps;
import com.zoho.log360.casb.crps.proxy.ProxyServer;
import com.zoho.log360.casb.crps.proxy.config.ProxyConfig;
import com.zoho.log360.casb.crps.proxy.mcp.audit.McpAuditLogQueue;
import com.zoho.log360.casb.crps.proxy.mcp.audit.McpAuditLogUploader;
import com.zoho.log360.casb.crps.proxy.mcp.auth.McpGatewayCatalogSync;
import com.zoho.log360.casb.crps.services.Service;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MCPStarter {

    private static final Logger log = LoggerFactory.getLogger(MCPStarter.class);
    /**
     * Held in start order; `stop` walks it backwards so shutdown mirrors startup.
     */
    private final List<Service> services = new ArrayList<>();
    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    /**
     * An exception from any service ends the loop and propagates, leaving the services after it
     * unstarted; returns `this` so calls can be chained.
     */
    public MCPStarter start() throws Exception {
        for (Service service : services) {
            service.start();
            SERVER.info("{} started", service.getClass().getSimpleName());
        }
        return this;
    }

    @SneakyThrows
    public void stop() {
        for (int i = services.size() - 1; i >= 0; i--) {
            Service service = services.get(i);
            service.stop();
            SERVER.info("{} stopped", service.getClass().getSimpleName());
        }
    }

    public void onShutdown(Runnable runnable) {
        // The runnable runs on its own thread when the JVM begins an orderly shutdown; each call
        // registers one more hook.
        Runtime.getRuntime().addShutdownHook(new Thread(runnable));
    }
    private static void redirectStdStreamsToLog() {
        // From here on, anything printed to stdout is logged at info and anything printed to
        // stderr at error.
        System.setOut(logStream(false));
        System.setErr(logStream(true));
    }

    /**
     * Builds a {@link PrintStream} that line-buffers everything written to it
     * and emits each completed line as an SLF4J event. Lines are flushed on
     * '\n' so stack traces and multi-line messages still appear as a single log
     * entry per line.
     */
    private static PrintStream logStream(boolean error) {
        // Bytes are collected raw and decoded as UTF-8 only once a line ends, so a multi-byte
        // character split across `write` calls is still decoded whole.
        OutputStream os = new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            // `synchronized` guards the shared line buffer. `'\r'` is dropped, so CRLF and LF
            // endings give the same message: "ok\r\n" logs "ok".
            @Override
            public synchronized void write(int b) {
                if (b == '\n') {
                    emit();
                } else if (b != '\r') {
                    line.write(b);
                }
            }

            private void emit() {
                // A blank line, such as a bare "\n" or "\r\n", produces no log event.
                if (line.size() == 0) {
                    return;
                }
                String msg = line.toString(StandardCharsets.UTF_8);
                // Cleared after copying so the next line starts empty.
                line.reset();
                if (error) {
                    SERVER.error(msg);
                } else {
                    SERVER.info(msg);
                }
            }
        };
        // Text written without a trailing newline stays buffered until a newline arrives, even
        // though the `PrintStream` autoflushes.
        return new PrintStream(os, true, StandardCharsets.UTF_8);
    }

    public static void main(String... args) {
        redirectStdStreamsToLog();
        // Installed before any component is built, so a failure on any thread is logged with the
        // thread name and stack trace.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> SERVER.error("Uncaught exception on thread {}", t.getName(), e));
        SERVER.info("Service running in {} directory", System.getProperty("user.dir"));
        SERVER.info("Secure AI MCP Gateway starting...");
        try {
            IPServiceController ipServiceController = new IPServiceController();
            SecureAIController secureAIController = new SecureAIController();
            // Sets `server.home` to the working directory and registers the BouncyCastle provider
            // before the sync, audit and proxy components are constructed.
            init();
            McpGatewayCatalogSync gatewayCatalogSync = new McpGatewayCatalogSync(secureAIController);
            McpAuditLogUploader mcpAuditUploader = new McpAuditLogUploader(secureAIController);
            McpAuditLogQueue mcpAuditQueue = new McpAuditLogQueue(mcpAuditUploader);
            GeoLocator geoLocator = new GeoLocator(ipServiceController);
            // `MCPAuditLogger` receives the geolocator through a static setter, so it is shared by
            // every audit log call.
            MCPAuditLogger.geoLocator(geoLocator);
            ProxyConfig proxyConfig = new ProxyConfigCreator(null, geoLocator, null)
                    .create();
            ProxyServer proxyServer = new ProxyServer(proxyConfig);
            // The audit uploader and queue are included only when audit logging is enabled; the
            // proxy server is added last in the chain.
            Starter starter = new Starter()
                    .addNext(gatewayCatalogSync)
                    .addNext(mcpAuditUploader, AuditLogProps.props().isEnabled())
                    .addNext(mcpAuditQueue, AuditLogProps.props().isEnabled())
                    .addNext(proxyServer)
                    .start();
            // The stop hook is registered only after `start` returns; if start throws, the catch
            // below logs the error and no hook is added.
            starter.onShutdown(starter::stop);
            SERVER.info("Secure AI MCP Gateway started successfully; proxy is accepting connections.");
        } catch (Exception e) {
            // Passing `e` as the final argument logs the full stack trace alongside the `toString`
            // summary.
            SERVER.error("Secure AI MCP Gateway failed to start: {}", e.toString(), e);
        }
    }

    private static void init() {
        System.setProperty("server.home", System.getProperty("user.dir"));
        Security.addProvider(new BouncyCastleProvider());
    }
}
