/*
 * Describes a named dashboard view: the dashboard it belongs to, its reporting and time window
 * settings, and per-Criteria groups of ViewConfig entries held in ViewConfigStore objects. add,
 * remove, update and setFormula edit those groups, and add creates a group the first time a
 * criteria is used. asMap and loadValues convert to and from a string-keyed map ("1" to "5", plus
 * "-1" holding the class), turning each group into its own map through ViewConfigStore.
 */
package com.zoho.instrument.ma;

import com.zoho.instrument.ma.ViewConfigMeta.Criteria;
import com.zoho.instrument.ma.ViewConfigMeta.DashBoard;
import com.zoho.instrument.ma.ViewConfigMeta.Reporting;
import com.zoho.instrument.ma.ViewConfigMeta.TimeWindow;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class View {

	private String name;
	private DashBoard dashBoardName;
	private EnumMap<Criteria,ViewConfigStore> configurations = new EnumMap<Criteria,ViewConfigStore>(Criteria.class);
	private Reporting reporting;
	private TimeWindow timeWindow;
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	public DashBoard getDashBoardName() {
		return dashBoardName;
	}

	public void setDashBoardName(DashBoard dashBoardName) {
		this.dashBoardName = dashBoardName;
	}

	public EnumMap<Criteria,ViewConfigStore> getConfigurations() {
		return configurations;
	}
	
	public Reporting getReporting() {
		return reporting;
	}

	public void setReporting(Reporting reporting) {
		this.reporting = reporting;
	}

	public TimeWindow getTimeWindow() {
		return timeWindow;
	}

	public void setTimeWindow(TimeWindow timeWindow) {
		this.timeWindow = timeWindow;
	}

	/**
	 * Returns null when the criteria has no group.
	 */
	public ViewConfigStore getConfiguration(Criteria criteria)
	{
		return configurations.containsKey(criteria)?configurations.get(criteria):null;
	}

	public void setConfigurations(EnumMap<Criteria,ViewConfigStore> configurations) {
		this.configurations = configurations;
	}
	
	/**
	 * Creates the group on the first config for a criteria, so later calls append to that same
	 * store.
	 */
	public void add(Criteria criteria, ViewConfig config)
	{
		if(configurations.containsKey(criteria))
		{
			configurations.get(criteria).add(config);
			return;
		}
		ViewConfigStore configList= new ViewConfigStore();
		configList.add(config);
		configurations.put(criteria, configList);
	}
	
	public void remove(Criteria criteria, ViewConfig config)
	{
		if(configurations.containsKey(criteria))
		{
		configurations.get(criteria).remove(config);
		}
	}
	
	/**
	 * Removes then adds. With no existing group the remove does nothing and add creates the group.
	 */
	public void update(Criteria criteria, ViewConfig config)
	{
		remove( criteria, config);
		add( criteria, config);
	}
	public void remove(Criteria criteria)
	{
		configurations.remove(criteria);
	}
	/**
	 * Does nothing when the criteria has no group yet, so a formula set before any add is dropped.
	 */
	public void setFormula(Criteria criteria, String formula)
	{
		if(configurations.containsKey(criteria))
		{
			configurations.get(criteria).setFormula(formula);
		}
	}


	/**
	 * Builds an EnumMap of each group's asMap form, the shape that loadValues expects under key
	 * "3".
	 */
	Map getConfigurationsInMap()
	{
		EnumMap<Criteria,Map> map = new EnumMap<Criteria,Map>(Criteria.class);

		for(Criteria crit : configurations.keySet())
		{
			ViewConfigStore vcs = configurations.get(crit);
            map.put(crit, vcs.asMap());
            }
		return map;
	}

	/**
	 * Keys "1" and "2" are required. "3", when present, must hold an EnumMap of Criteria to maps;
	 * its groups are put into the existing configurations without clearing them, replacing any
	 * group with the same criteria. Enum entries are read through toString and valueOf.
	 */
	public View loadValues(Map map)
	{
		setName(map.get("1").toString());
		setDashBoardName(DashBoard.valueOf(map.get("2").toString()));
		if(map.get("3")!=null)
		{
		EnumMap<Criteria,Map> enumMap = (EnumMap<Criteria,Map>)map.get("3");
		
		for(Criteria crit : enumMap.keySet())
		{
			ViewConfigStore vcs = new ViewConfigStore().loadValues(enumMap.get(crit));
			configurations.put(crit, vcs);
		}
		}
		setReporting(map.get("4")==null?null:Reporting.valueOf(map.get("4").toString()));
		setTimeWindow(map.get("5")==null?null:TimeWindow.valueOf(map.get("5").toString()));
		return this;
		
	}
	
	/**
	 * Enum fields are stored as the enum objects themselves; loadValues turns them back through
	 * toString and valueOf.
	 */
	public Map asMap()
	{
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("-1", View.class);
		map.put("1", getName());
		map.put("2", getDashBoardName());
		map.put("3", getConfigurationsInMap());
		map.put("4", getReporting());
		map.put("5", getTimeWindow());
		return map;
	}

	@Override
	public String toString() {
		return "View [name=" + name + ", dashBoardName=" + dashBoardName
				+ ", configurations=" + configurations
				+ ", reporting=" + reporting + ", timeWindow=" + timeWindow
				+ "]";
	}
	
	
	
}
