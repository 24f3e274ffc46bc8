package com.zoho.instrument.ma;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** A feature of the product whose use is tracked; its properties are managed by IFeatureManager. */
public class Feature {

	private String name;
	private String displayName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/** Key "-1" holds the class, "1" the name and "2" the display name. */
	public Map<String, Object> asMap() {
		Map<String, Object> map = new HashMap<>();
		map.put("-1", Feature.class);
		map.put("1", name);
		map.put("2", displayName);
		return map;
	}

	public Feature loadValues(Map map) {
		setName(map.get("1").toString());
		setDisplayName(map.get("2") == null ? null : map.get("2").toString());
		return this;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Feature && Objects.equals(name, ((Feature) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
