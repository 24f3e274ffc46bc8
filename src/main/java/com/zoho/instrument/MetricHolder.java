package com.zoho.instrument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A queue of metrics of one type on their way to the collector. What does not fit in the queue
 * (capacity, 1000 by default) is dropped.
 */
public class MetricHolder {

	public enum MetricHolderType {
		PACKETLOSS, QUERY, MICSE_EVENT, FEATURE_TRACKER, REQUEST
	}

	private static final Map<MetricHolderType, MetricHolder> holders = new ConcurrentHashMap<>();

	private final MetricHolderType type;
	private final BlockingQueue<Object> queue;

	public MetricHolder(MetricHolderType type) {
		this(type, 1000);
	}

	public MetricHolder(MetricHolderType type, int capacity) {
		this.type = type;
		this.queue = new ArrayBlockingQueue<>(capacity);
		holders.put(type, this);
	}

	public static MetricHolder getHolder(MetricHolderType type) {
		return holders.get(type);
	}

	public boolean addMetrics(Object metrics) {
		return queue.offer(metrics);
	}

	/** What is queued now, taken out of the queue. */
	public List<Object> drain() {
		List<Object> list = new ArrayList<>();
		queue.drainTo(list);
		return list;
	}

	public MetricHolderType getType() {
		return type;
	}
}
