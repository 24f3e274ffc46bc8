/*
 * Reads community configuration tables through the persistence returned by CommonUtil and turns
 * the rows into JSON or plain strings. Key/value settings come from CommunityProperties. Support
 * links and per-module layout rows are converted as whole data objects with Do2JsonConverter.
 * getCommunityPropertyByKey is the single-setting lookup used elsewhere for values such as
 * "product_key". Every method catches its exceptions and returns an empty container, a null value
 * or an error flag.
 */
package com.zoho.za.communityclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityHandler {

	private static final Logger LOGGER =Logger.getLogger(CommunityHandler.class.getName()); 	
	public static JSONObject getCommunityProperties() {
		JSONObject responseJson = new JSONObject();
		try {
			// A null criteria fetches every row of the table.
			Iterator propertiesIterator = CommonUtil.getPersistence().get("CommunityProperties", (Criteria) null).getRows("CommunityProperties");
			while(propertiesIterator.hasNext()) {
				Row propertiesRow = (Row)propertiesIterator.next();
				responseJson.put((String)propertiesRow.get("KEY"), propertiesRow.get("VALUE"));
				// Written inside the loop, so "error": 0 appears only when at least one row
				// exists. A property whose KEY is "error" would be overwritten by it.
				responseJson.put("error", 0);
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "communityProperties  Exception in getting communityProperties from support table"+e.toString());
			responseJson.put("error", 1);
		}
		return responseJson;
	}
	
	public static JSONArray getSupportLinksData() {
		JSONArray respJsonArray = new JSONArray();
		try {
			// The converted rows are read under the lowercased table name. Any failure, including
			// that key being absent, returns the empty array.
			return Do2JsonConverter.getJsonObject(CommonUtil.getPersistence().get("SupportLinks", (Criteria) null)).getJSONArray("SupportLinks".toLowerCase());
		}catch(Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting support links data", e);
			return respJsonArray;
		}
	}
	
	public static JSONArray getCustomizationData(String moduleName) {
		JSONArray respJsonArray = new JSONArray();
		SelectQuery query = new SelectQueryImpl(Table.getTable("MECModuleCustomization"));
		query.addSelectColumn(Column.getColumn("MECModuleCustomization","*"));
		ArrayList<SortColumn> sortList =  new ArrayList<>();
		// Rows are sorted by ROW_ORDER and then COLUMN_ORDER, both ascending. The comma-joined and
		// appended component lists that callers build keep this order.
		sortList.add(new SortColumn(Column.getColumn("MECModuleCustomization","ROW_ORDER"), true));
		sortList.add(new SortColumn(Column.getColumn("MECModuleCustomization","COLUMN_ORDER"), true));
		query.addSortColumns(sortList);
		// Compares MODULE_NAME with moduleName, so callers get the layout rows for one module such
		// as "Home" or "Compliance".
		Criteria cri = new Criteria(new Column("MECModuleCustomization","MODULE_NAME"), moduleName, 0);
		query.setCriteria(cri);
		try {
			respJsonArray = Do2JsonConverter.getJsonObject(CommonUtil.getPersistence().get(query)).getJSONArray("MECModuleCustomization".toLowerCase())	;	
		}catch(Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting customization data", e);
		}
		return respJsonArray;
	}
	
	public static String getCommunityPropertyByKey(String key) {
		String keyValue = null;
		Persistence persistence = null;
		try {
			persistence = CommonUtil.getPersistence();
			Criteria propertiesCriteria = new Criteria(new Column("CommunityProperties", "KEY"), key, 0);
			DataObject propertiesDO = persistence.get("CommunityProperties", propertiesCriteria);
			Iterator propertiesIterator = propertiesDO.getRows("CommunityProperties");
			// Only the first returned row is read. The result is null when no row matches or the
			// lookup fails.
			if(propertiesIterator.hasNext()) {
				Row propertiesRow = (Row)propertiesIterator.next();
				keyValue = (String)propertiesRow.get("VALUE");
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting Products key from CommunityProprties in support"+e.toString());
		}
		return keyValue;
	}
	
}
