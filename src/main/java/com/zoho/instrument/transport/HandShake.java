package com.zoho.instrument.transport;

import java.util.Map;

/** What the collector sends back at hand-shake. */
public class HandShake {

	/** The hand-shake's values by DataFormatter.DataFormatterUtil key. */
	public static class DataVO {
		private final Map<Integer, Object> dataMap;

		public DataVO(Map<Integer, Object> dataMap) {
			this.dataMap = dataMap;
		}

		public Map<Integer, Object> getDataMap() {
			return dataMap;
		}
	}
}
