/*
 * Schedules the agent's tasks on one daemon timer thread, which does not keep the JVM alive.
 */
package com.zoho.logs.logclient.timer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One daemon timer shared by the agent's periodic tasks.
 */
public class AgentTimer {

    private static final Timer TIMER = new Timer("AgentTimer", true);

    private AgentTimer() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static void scheduleTask(TimerTask task, long delay, long period) {
        // All tasks share that thread, so an unchecked exception from one task stops the timer for
        // every task.
        TIMER.schedule(task, delay, period);
    }
}
