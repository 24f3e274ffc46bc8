package com.zoho.za.communityclient;

import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * util Class to format Notification related data to get the data
*/
public class NotificationClientHandler {

    private static final Logger LOGGER = Logger.getLogger(NotificationClientHandler.class.getName());

    /**
     * To fetch the banner notification data from server
     * @param params to pass the information
     * @return banner data
     */
    public static JSONObject getBannerNotificationStatus(JSONObject params) {
        // Returns an empty object when the request or JSON parsing fails, because responseJson is
        // replaced only after a successful parse. The caller's params is modified, since
        // requestURL is put into it.
        JSONObject responseJson = new JSONObject();
        try {
        params.put("requestURL", "/api/notification/banner/status");
        String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params);
        responseJson = new JSONObject(result);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO , "Exception while getting banner notification status ::  " , ex);
        }
        return responseJson;
    }

    /** Method to set the reminder time for the user
     * @param params to get the time
     * @return response in Json
    */
    public static JSONObject setNotificationReminder(JSONObject params) {
        JSONObject responseJson = new JSONObject();
        try {
            params.put("requestURL", "/api/notification/banner/set-reminder");
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params, "POST");
            responseJson = new JSONObject(result);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO , "Exception while setting the notification reminder :: " , ex);
            // Here responseJson is still the empty object from the start, so the fallback holds
            // only status false and a message key.
            responseJson.put("status", Boolean.FALSE).put("statusMessage", "community.banner.notification.reminder.error_msg");
        }
        return responseJson;
    }

}
