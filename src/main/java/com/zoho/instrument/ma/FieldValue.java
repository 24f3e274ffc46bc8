/*
 * Wraps a single value of any type, round-trips it through asMap and loadValues, and compares by
 * that value alone, so two instances holding equal values are equal.
 */
package com.zoho.instrument.ma;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** A value set on a field for one identifier. */
public class FieldValue {

	private Object value;

	public FieldValue() {
	}

	public FieldValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** Key "-1" holds the class and "1" the value. */
	public Map<String, Object> asMap() {
		Map<String, Object> map = new HashMap<>();
		map.put("-1", FieldValue.class);
		map.put("1", value);
		return map;
	}

	public FieldValue loadValues(Map map) {
		// A map without key "1" leaves the value null.
		setValue(map.get("1"));
		return this;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FieldValue && Objects.equals(value, ((FieldValue) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
