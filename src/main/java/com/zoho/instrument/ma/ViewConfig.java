/*
 * Describes one configured item of a view: a name and display name, a condition, a list of values,
 * a set of Property objects and a unit. asMap and loadValues convert it to and from a string-keyed
 * map ("1" to "6", plus "-1" holding the class). Each Property goes through its own asMap and
 * loadValues.
 */
package com.zoho.instrument.ma;

import com.zoho.instrument.ma.ViewConfigMeta.Condition;
import com.zoho.instrument.ma.ViewConfigMeta.Unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewConfig {

	private String name;
	private String displayName;
	private Condition condition;
	private List<Object> values = new ArrayList<Object>();
	private Set<Property> properties = new HashSet<Property>();
	private Unit unit;
	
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

	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public List<Object> getValues() {
		return values;
	}

	public void addValue(Object value) {
		values.add(value);
	}

	public void setValues(List<Object> values) {
		this.values = values;
	}

	public Set<Property> getProperties() {
		return properties;
	}

	public void addProperty(Property property) {
		properties.add(property);
	}

	public void setProperties(Set<Property> properties) {
		this.properties = properties;
	}

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	/**
	 * Builds a HashSet of each property's map, so properties whose maps are equal end up as a
	 * single entry.
	 */
	Set<Map> getPropertiesInMap()
	{
		Set<Map> set = new HashSet<Map>();
		for(Property prop : properties)
		{
			set.add(prop.asMap());
		}
		return set;
	}
	
	/**
	 * Key "1" is required. A missing "4" sets values to null rather than an empty list, and
	 * properties from "5" are added to the existing set instead of replacing it.
	 */
	public ViewConfig loadValues(Map map)
	{
		setName(map.get("1").toString());
		setDisplayName(map.get("2")!=null?map.get("2").toString():null);
		setCondition(map.get("3")!=null?Condition.valueOf(map.get("3").toString()):null);
		setValues(map.get("4")!=null?(List<Object>) map.get("4"):null);
		if(map.get("5")!=null)
		{
		Set<Map> propsAsMap = (Set<Map>) map.get("5");
		for(Map propMap : propsAsMap)
		{
			addProperty(new Property().loadValues(propMap));
		}
		}
		setUnit(map.get("6")!=null?Unit.valueOf(map.get("6").toString()):null);
		return this;
	}
	/**
	 * Stores the values list itself, with condition and unit as enum objects; loadValues reads
	 * those enums back through toString and valueOf.
	 */
	public Map asMap()
	{
		Map<String,Object> obj = new HashMap<String, Object>();
		obj.put("-1", ViewConfig.class);
		obj.put("1", getName());
		obj.put("2", getDisplayName());
		obj.put("3", getCondition());
		obj.put("4", getValues());
		obj.put("5", getPropertiesInMap());
		obj.put("6", getUnit());
		return obj;
	}

	@Override
	public String toString() {
		return "ViewConfig [name=" + name + ", displayName=" + displayName + ", condition=" + condition + ", values="
				+ values + ", properties=" + properties + ", unit=" + unit + "]";
	}
	
}
