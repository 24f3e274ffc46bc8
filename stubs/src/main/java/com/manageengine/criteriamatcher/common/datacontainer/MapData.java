/*
 * Stand-in for the criteria matcher library (com.manageengine.criteriamatcher), which no
 * registry serves: data held in a map. A dotted key that is not itself a key reaches into
 * nested maps and JSON objects, e.g. "user.country".
 */
package com.manageengine.criteriamatcher.common.datacontainer;

import java.util.Map;

import org.json.JSONObject;

public class MapData implements DataContainer {

    private final Map<String, ?> data;

    public MapData(Map<String, ?> data) {
        this.data = data;
    }

    @Override
    public Object get(String key) {
        if (key == null) {
            return null;
        }
        if (data.containsKey(key)) {
            return data.get(key);
        }
        Object current = data;
        for (String part : key.split("\\.")) {
            if (current instanceof Map<?, ?> map) {
                current = map.get(part);
            } else if (current instanceof JSONObject json) {
                current = json.opt(part);
            } else {
                return null;
            }
        }
        return current == JSONObject.NULL ? null : current;
    }
}
