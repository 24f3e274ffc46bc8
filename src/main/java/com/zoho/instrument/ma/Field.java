package com.zoho.instrument.ma;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** A field whose values are set per identifier (IFieldManager.setData), of one data type. */
public class Field {

	private String name;
	private String displayName;
	private DataType dataType;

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

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	/** Key "-1" holds the class, "1" the name, "2" the display name and "3" the data type id. */
	public Map<String, Object> asMap() {
		Map<String, Object> map = new HashMap<>();
		map.put("-1", Field.class);
		map.put("1", name);
		map.put("2", displayName);
		map.put("3", dataType == null ? null : dataType.getID());
		return map;
	}

	public Field loadValues(Map map) {
		setName(map.get("1").toString());
		setDisplayName(map.get("2") == null ? null : map.get("2").toString());
		setDataType(map.get("3") == null ? null : DataType.getDataType(map.get("3").toString()));
		return this;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Field && Objects.equals(name, ((Field) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
