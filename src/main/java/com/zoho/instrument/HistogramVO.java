package com.zoho.instrument;

/**
 * The histogram of one module, param, entity and category in a minute: StatsVO's keys, with the
 * count per bucket under BUCKET_PREFIX + bucket.
 */
public class HistogramVO extends StatsVO {

	static final Integer BUCKET_PREFIX = 100;
}
