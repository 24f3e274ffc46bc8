package com.zoho.logs.common.metrics;

import com.zoho.logs.shaded.com.codahale.metrics.Counter;

/**
 * A counter that also reports how much it grew since its last commit.
 */
public class LogCounter extends Counter {

    private volatile long committed = 0;

    private volatile long reported = 0;

    public long getDelta() {
        long count = getCount();
        reported = count;
        return count - committed;
    }

    public void commit() {
        committed = reported;
    }
}
