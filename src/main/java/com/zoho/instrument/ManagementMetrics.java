package com.zoho.instrument;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.TimerTask;

/** Polls the JVM's heap and thread counts into the time series (the highest value of each minute). */
class ManagementMetrics extends TimerTask {

	@Override
	public void run() {
		long now = System.currentTimeMillis();
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		TimeSeries.max(new ParamVO("JVM", "Heap Used", "Memory", "bytes", now, heap.getUsed()));
		TimeSeries.max(new ParamVO("JVM", "Threads", "Threads", "count", now, ManagementFactory.getThreadMXBean().getThreadCount()));
	}
}
