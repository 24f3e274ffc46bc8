/*
 * Holds an ordered list of ViewConfig entries and a formula string, and converts both to and from
 * a map with string keys.
 */
package com.zoho.instrument.ma;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ViewConfigStore {
	private List<ViewConfig> data = new ArrayList();
	private String formula;

	public ViewConfigStore(){
		data = new ArrayList<>();
	}

	/**
	 * Keeps the given list itself rather than a copy, so later add and remove calls also change
	 * the caller's list.
	 */
	public ViewConfigStore(List<ViewConfig> datas) {
		data = datas;
	}
	public List<ViewConfig> getConfigurations()
	{
		return data;
	}

	public void add(ViewConfig value)
	{
		data.add(value);
	}

	public void remove(ViewConfig value){
		data.remove(value);
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public String getFormula() {
		return this.formula;
	}

	Map asMap(){

		List<Map> valueList = new java.util.ArrayList<>();
		for(ViewConfig conf : data)
		{
			valueList.add(conf.asMap());	
		}	
		Map<String,Object> datMap = new HashMap<String,Object>();
		// Key "-1" holds the class, "1" holds the per-entry maps in list order and "2" holds the
		// formula. loadValues reads back the same keys.
		datMap.put("-1",ViewConfigStore.class);
		datMap.put("1",valueList);
		datMap.put("2", formula);

		return datMap;

	}

	ViewConfigStore loadValues(Map datMap){

		setFormula(datMap.get("2") != null ? datMap.get("2").toString() : null);
		// A missing "1" adds no entries. Loaded entries are appended after any already present
		// rather than replacing them, and a missing "2" sets the formula to null.
		List<Map> valueList = datMap.get("1") != null ? (List<Map>)datMap.get("1") : new java.util.ArrayList<Map>();
		for(Map map : valueList)
		{
			add(new ViewConfig().loadValues(map));
		}

		return this;
	}

	@Override
	public String toString() {
		return "ViewConfigStore [data=" + data + ", formula=" + formula + "]";
	}


}
