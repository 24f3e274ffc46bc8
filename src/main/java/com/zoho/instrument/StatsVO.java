package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

/** A parameter metric as a map of values by key; the name keys are sent once by id. */
public class StatsVO implements CompressVO {

	static final Integer MODULE = 1;
	static final Integer PARAM = 2;
	static final Integer ENTITY = 3;
	static final Integer CATEGORY = 4;
	static final Integer TIME = 5;
	static final Integer VALUE = 6;

	Map<Integer, Object> valueMap = new HashMap<>();

	@Override
	public Map getValueMap() {
		return valueMap;
	}

	@Override
	public boolean isCompressable(Integer key) {
		return MODULE.equals(key) || PARAM.equals(key) || ENTITY.equals(key) || CATEGORY.equals(key);
	}

	@Override
	public String toString() {
		return valueMap.toString();
	}
}
