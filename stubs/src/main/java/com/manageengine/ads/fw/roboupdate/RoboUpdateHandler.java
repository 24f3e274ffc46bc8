// Stand-in for the host product's automatic-update scheduler, which is not part of this tree: no schedule is set.
package com.manageengine.ads.fw.roboupdate;

import org.json.JSONObject;

public class RoboUpdateHandler {

    public static JSONObject getSchedulerSettings() {
        return new JSONObject();
    }
}
