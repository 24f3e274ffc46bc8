// Stand-in for the product framework's database layer (com.adventnet.persistence.json): a data object as JSON,
// each table's rows under its lower-cased name, each row's values under lower-cased column names.
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Do2JsonConverter {

    public static JSONObject getJsonObject(DataObject dataObject) {
        JSONObject json = new JSONObject();
        for (String table : dataObject.getTableNames()) {
            JSONArray rows = new JSONArray();
            for (Iterator<Row> it = dataObject.getRows(table); it.hasNext();) {
                Row row = it.next();
                JSONObject rowJson = new JSONObject();
                row.getColumns().forEach(column -> rowJson.put(column.toLowerCase(), row.get(column)));
                rows.put(rowJson);
            }
            json.put(table.toLowerCase(), rows);
        }
        return json;
    }
}
