/*
 * Describes a named property with display name, data type, condition, unit and a set of allowed
 * PropertyValues, and converts itself to and from the numbered-key map that PayloadFormatter
 * serializes. Equality and hashing use the name alone, so sets of properties keep one entry per
 * name.
 */
package com.zoho.instrument.ma;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Property 
{
	String name;
	String displayName;
	DataType dataType;
	ViewConfigMeta.Condition condition;
	Set<PropertyValue> values = new HashSet<PropertyValue>();
	ViewConfigMeta.Unit unit;
	public String getName() 
	{
		return name;
	}
	public void setName(String name) 
	{
		this.name = name;
	}
	public String getDisplayName() 
	{
		return displayName;
	}
	public void setDisplayName(String displayName) 
	{
		this.displayName = displayName;
	}
	public DataType getDataType() 
	{
		return dataType;
	}
	public void setDataType(DataType dataType) 
	{
		this.dataType = dataType;
	}
	public ViewConfigMeta.Condition getCondition()
	{
		return condition;
	}
	public void setCondition(ViewConfigMeta.Condition condition)
	{
		this.condition = condition;
	}
	/**
	 * The Object overloads wrap the value in a new PropertyValue, so whether adding or removing
	 * matches an existing entry depends on how PropertyValue compares instances.
	 */
	public void addValue(Object value)
	{
		PropertyValue propVal = new PropertyValue();
		propVal.setValue(value);
		addValue(propVal);
	}
	public void addValue(Object value ,String displayName)
	{
		PropertyValue propVal = new PropertyValue();
		propVal.setValue(value);
		propVal.setDisplayName(displayName);
		addValue(propVal);
	}
	public void addValue(PropertyValue propertyValue)
	{
		values.add(propertyValue);
	}
	public void removeValue(Object value)
	{
		PropertyValue propVal = new PropertyValue();
		propVal.setValue(value);
		removeValue(propVal);
	}
	public void removeValue(Object value,String displayName)
	{
		PropertyValue propVal = new PropertyValue();
		propVal.setValue(value);
		propVal.setDisplayName(displayName);
		removeValue(propVal);
	}
	public void removeValue(PropertyValue propertyValue)
	{
		values.remove(propertyValue);
	}
	Set<Map> getValuesInMap() 
	{
		// A HashSet of maps compares by content, so two values with identical maps collapse into
		// one entry.
		Set<Map> set = new HashSet<Map>();
		for (PropertyValue val : values) 
		{
			set.add(val.asMap());
		}
		return set;
	}
	/**
	 * Stores the given set itself rather than a copy, and getValues hands back the live set, so
	 * outside changes show up here.
	 */
	public void setValues(Set<PropertyValue> values) 
	{
		this.values = values;
	}
	public Set<PropertyValue> getValues() 
	{
		return values;
	}
	public ViewConfigMeta.Unit getUnit() 
	{
		return unit;
	}
	public void setUnit(ViewConfigMeta.Unit unit) 
	{
		this.unit = unit;
	}
	@Override
	public int hashCode() 
	{
		// Example: name "cpu" gives 31 + "cpu".hashCode(); a null name gives 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Property other = (Property) obj;
		if (name == null) 
		{
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
	public Map<String, Object> asMap()
	{
		Map<String,Object> obj = new HashMap<String,Object>();
		// The "-1" entry carries the class as a type tag; the digit keys are the positions
		// loadValues reads back.
		obj.put("-1",Property.class);
		obj.put("1", getName());
		obj.put("2", getDisplayName());
		obj.put("3", getDataType());
		obj.put("4", getCondition());
		obj.put("5", getValuesInMap());
		obj.put("6", getUnit());
		return obj;
	}
	public Property loadValues(Map map) 
	{
		// Key "1" must be present, since toString is called on it directly; the enums are rebuilt
		// with valueOf of the stored value's string form.
		setName(map.get("1").toString());
		setDisplayName(map.get("2")!=null?map.get("2").toString():null);
		setDataType(map.get("3")!=null?DataType.valueOf(map.get("3").toString()):null);
		setCondition(map.get("4")!=null?ViewConfigMeta.Condition.valueOf(map.get("4").toString()):null);
		// Values are added to the current set rather than replacing it, and only each value and
		// its display name are carried over from the stored map.
		if(map.get("5") != null)
		{
			Set<Map> propsAsMap = (Set<Map> ) map.get("5");
			for (Map propMap : propsAsMap)
			{
				PropertyValue propVal = new PropertyValue().loadValues(propMap);
				addValue(propVal.getValue(), propVal.getDisplayName());
			}
		}
		setUnit(map.get("6")!=null?ViewConfigMeta.Unit.valueOf(map.get("6").toString()):null);
		return this;
	}
	@Override
	public String toString() 
	{
		return "Property [name=" + name + ", displayName=" + displayName
				+ ", dataType=" + dataType + ", condition=" + condition
				+ ", values=" + values + ", unit=" + unit +"]";
	}

	
}
