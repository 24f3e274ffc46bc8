/*
 * Drives threat-intel polling on one daemon thread. The constructor wires a TAWorker over the
 * feeds and TIP processors; start() schedules the worker at a fixed delay. stop() flags the
 * worker, cancels the schedule and shuts the executor down, waiting a bounded time. The executor
 * cannot be reused after shutdown, so start() must not be called after stop().
 */
package com.zoho.log360.casb.crps.ata;

import com.zoho.log360.casb.crps.ata.tip.TIPProcessor;
import com.zoho.log360.casb.crps.ata.webroot.FeedsProcessor;
import com.zoho.log360.casb.crps.controller.ata.TAController;
import com.zoho.log360.casb.crps.controller.casb.CasbController;
import com.zoho.log360.casb.crps.services.Service;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TAPoller implements Service {
    private final ScheduledExecutorService scheduler;
    private final TAWorker worker;
    private final TAPollerConfig config;
    private ScheduledFuture<?> scheduledFuture;
    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    public TAPoller(final TAPollerConfig config, final CasbController casbController, final TAController taController) {
        this.config = config;

        // List order is run order: each cycle runs the Webroot feeds processor before the TIP
        // processor.
        final List<TAProcessor> taProcessors = List.of(
                new FeedsProcessor(casbController, taController), new TIPProcessor(casbController, taController));

        this.worker = new TAWorker(taProcessors);

        // A daemon thread, so a poll in progress does not keep the JVM alive at exit.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public boolean start() {
        // A periodic future is done only after it is cancelled or a run throws, so a second
        // start() while still scheduled does nothing and still reports success.
        if (isRunning()) {
            SERVER.warn("TAPoller is already running");
            return true;
        }

        // With a fixed delay, each run begins pollingInterval seconds after the previous one ends,
        // so runs never overlap.
        scheduledFuture = scheduler.scheduleWithFixedDelay(worker, config.getInitialDelay(), config.getPollingInterval(), TimeUnit.SECONDS);

        // Integer division truncates the logged value: 90 seconds logs "1 MINUTES" and anything
        // under 60 logs "0 MINUTES".
        SERVER.info("TAPoller started with interval of {} {}", config.getPollingInterval() / 60, TimeUnit.MINUTES);
        return true;
    }

    @Override
    public void stop() {
        worker.stop();
        if (scheduledFuture != null) {
            // false lets a run already in progress finish instead of interrupting it.
            scheduledFuture.cancel(false);
        }
        shutdownScheduler();
    }

    private void shutdownScheduler() {
        scheduler.shutdown();
        try {
            // Waits up to shutdownTimeout seconds for an in-flight run, then interrupts it through
            // shutdownNow.
            if (!scheduler.awaitTermination(config.getShutdownTimeout(), TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
                SERVER.warn("Forced shutdown of TAPoller after timeout");
            } else {
                SERVER.info("TAPoller stopped successfully");
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            SERVER.error("TAPoller shutdown interrupted", e);
        }
    }

    private boolean isRunning() {
        return scheduledFuture != null && !scheduledFuture.isDone();
    }
}
