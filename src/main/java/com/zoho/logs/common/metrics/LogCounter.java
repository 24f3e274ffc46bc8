package com.zoho.logs.common.metrics;

import com.zoho.logs.shaded.com.codahale.metrics.Counter;

/**
 * A counter that also reports how much it grew since its last commit.
 */
public class LogCounter extends Counter {

    private volatile long committed = 0;

    public long getDelta() {
        return getCount() - committed;
    }

    public void commit() {
        committed = getCount();
    }
}
