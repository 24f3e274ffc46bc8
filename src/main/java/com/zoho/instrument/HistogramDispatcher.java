/*
 * Aggregates ParamVO samples into per-minute HistogramVO bucket counts. add truncates each
 * sample's time to its minute, picks a bucket, and increments it in a shared concurrent map.
 * getContent drains that map, so each call returns the counts added since the previous one.
 */
package com.zoho.instrument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts values into histograms (buckets of bucketSize) per module, param, entity, category and
 * minute; getContent hands over what has been counted.
 */
public class HistogramDispatcher {

	private final long bucketSize;
	private final Map<ParamVO, HistogramVO> histograms = new ConcurrentHashMap<>();

	public HistogramDispatcher(long bucketSize) {
		this.bucketSize = bucketSize;
	}

	public void add(ParamVO vo) {
		// Time 125000 gives minute 120000, so all samples in that minute share a key.
		long minute = vo.getTime() / 60000 * 60000;
		ParamVO key = new ParamVO(vo.getModuleName(), vo.getParam(), vo.getEntity(), vo.getCategory(), minute, 0);
		// With bucketSize 50, value 120 gives bucket 2, stored under key 102. Values of 50000 and
		// more cap at bucket 1000, key 1100. bucketSize 0 throws ArithmeticException.
		Integer bucket = HistogramVO.BUCKET_PREFIX + (int) Math.min((long) vo.getValue() / bucketSize, 1000);
		histograms.compute(key, (k, h) -> {
			if (h == null) {
				h = new HistogramVO();
				h.valueMap.put(StatsVO.MODULE, k.getModuleName());
				h.valueMap.put(StatsVO.PARAM, k.getParam());
				h.valueMap.put(StatsVO.ENTITY, k.getEntity());
				h.valueMap.put(StatsVO.CATEGORY, k.getCategory());
				h.valueMap.put(StatsVO.TIME, minute);
			}
			synchronized (h) {
				h.valueMap.merge(bucket, 1L, (a, b) -> (Long) a + (Long) b);
			}
			return h;
		});
	}

	public HistogramContent getContent() {
		List<HistogramVO> list = new ArrayList<>();
		// Removes key by key, so add can keep running. A sample arriving after its key is removed
		// starts a new histogram for the next getContent.
		for (ParamVO key : histograms.keySet()) {
			list.add(histograms.remove(key));
		}
		return new HistogramContent(list);
	}

	public static class HistogramContent {
		List<HistogramVO> voList;

		public HistogramContent(List<HistogramVO> voList) {
			this.voList = voList;
		}

		public List<HistogramVO> getHistogramList() {
			return voList;
		}
	}
}
