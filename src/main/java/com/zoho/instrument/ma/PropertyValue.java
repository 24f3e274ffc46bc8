package com.zoho.instrument.ma;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** One allowed value of a feature's property, with the name shown for it. */
public class PropertyValue {

	private Object value;
	private String displayName;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/** Key "-1" holds the class, "1" the value and "2" the display name, as Property's map. */
	public Map<String, Object> asMap() {
		Map<String, Object> map = new HashMap<>();
		map.put("-1", PropertyValue.class);
		map.put("1", value);
		map.put("2", displayName);
		return map;
	}

	public PropertyValue loadValues(Map map) {
		setValue(map.get("1"));
		setDisplayName(map.get("2") == null ? null : map.get("2").toString());
		return this;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PropertyValue && Objects.equals(value, ((PropertyValue) o).value)
				&& Objects.equals(displayName, ((PropertyValue) o).displayName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, displayName);
	}

	@Override
	public String toString() {
		return displayName == null ? String.valueOf(value) : displayName + "=" + value;
	}
}
