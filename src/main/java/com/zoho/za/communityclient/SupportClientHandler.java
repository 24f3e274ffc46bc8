/*
 * Sends support-ticket requests to the community server and streams ticket attachments back to a
 * servlet response. Each JSON method writes the support-tickets requestURL and a "method" name
 * into its params, calls CSURLConnection with the community API URL, and parses the reply,
 * returning {"status":"failed"} on any exception. Attachments take a separate path:
 * getSupportTicketAttachment returns an open HttpURLConnection, or null on failure, which the
 * caller checks and then passes to fillFileResponse to copy the body out.
 */
package com.zoho.za.communityclient;

import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * util Class to format Support related data to get the data from Community Server
*/
public class SupportClientHandler {
    private static final Logger LOGGER = Logger.getLogger(SupportClientHandler.class.getName());
    /**
     * Arrays.asList gives a fixed-size list, so add or remove on this public constant throws
     * UnsupportedOperationException, while set can still replace an element.
     */
    public static final List<String> OTHER_INSTALLATION_OS = Arrays.asList("Other OS (32bit)","Other OS (64bit)");/*No I18N*/
    
    //Community API Endpoint
    public static JSONObject loadSupportData(String communityID) {
        JSONObject responseJson = null;
        try {
            JSONObject params = new JSONObject();
            // This method builds its own params from the community ID; org.json put with a null
            // value removes the key, so a null ID sends no communityID.
            params.put("communityID", communityID);
            params.put("requestURL", CommunityUtil.getApiPath("server.support_tickets"));
            params.put("method","loadSupportData");
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params);
            responseJson = new JSONObject(result);
        } catch (Exception e) {
            LOGGER.log(Level.INFO , "Exception while getting support data : " , e);
            responseJson = new JSONObject().put("status", "failed");
        }
        return responseJson;
    }
    
    public static JSONObject getUserTickets(JSONObject params) {
        JSONObject responseJson = null;
        try {
            params.put("requestURL", CommunityUtil.getApiPath("server.support_tickets"));
            params.put("method","getUserTickets");
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params);
            responseJson = new JSONObject(result);
        } catch (Exception e) {
            LOGGER.log(Level.INFO , "Exception while getting user tickets : " , e);
            responseJson = new JSONObject().put("status", "failed");
        }
        return responseJson;
    }
    
    public static JSONObject getSupportTicketDetails(JSONObject params) {
        JSONObject responseJson = null;
        try {
            params.put("requestURL", CommunityUtil.getApiPath("server.support_tickets"));
            params.put("method","viewTicket");
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params);
            responseJson = new JSONObject(result);
        } catch (Exception e) {
            LOGGER.log(Level.INFO , "Exception while getting ticket details : " , e);
            responseJson = new JSONObject().put("status", "failed");
        }
        return responseJson;
    }
    
    public static JSONObject getSupportTicketThreads(JSONObject params) {
        JSONObject responseJson = null;
        try {
            params.put("requestURL", CommunityUtil.getApiPath("server.support_tickets"));
            params.put("method", "getThread");
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params);
            responseJson = new JSONObject(result);
        } catch (Exception e) {
            LOGGER.log(Level.INFO , "Exception while getting ticket threads : " , e);
            responseJson = new JSONObject().put("status", "failed");
        }
        return responseJson;
    }
    
    public static JSONObject closeSupportTicket(JSONObject params) {
        JSONObject responseJson = null;
        try {
            params.put("requestURL", CommunityUtil.getApiPath("server.support_tickets"));
            params.put("method", "closeTicket");
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), "POST", params);
            responseJson = new JSONObject(result);
        } catch (Exception e) {
            LOGGER.log(Level.INFO , "Exception while closing support ticket : " , e);
            responseJson=new JSONObject().put("status", "failed");
        }
        return responseJson;
    }
    
    public static JSONObject replyToSupportTicket(JSONObject params) {
        JSONObject responseJson = null;
        try {
            params.put("requestURL", CommunityUtil.getApiPath("server.support_tickets"));
            params.put("method", "replyToTicket");
            // params must hold a "files" array; without it getJSONArray throws before any request
            // is sent and the catch returns {"status":"failed"}. The array is passed as a separate
            // argument while also staying inside params.
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params,params.getJSONArray("files"));
            responseJson = new JSONObject(result);
        } catch (Exception e) {
            LOGGER.log(Level.INFO , "Exception while replying to a ticket: " , e);
            responseJson = new JSONObject().put("status", "failed");
        }
        return responseJson;
    }
    
    public static JSONObject createSupportTicket(JSONObject params) {
        JSONObject responseJson = null;
        try{
            params.put("requestURL", CommunityUtil.getApiPath("server.support_tickets"));
            params.put("method","createTicket");
            // Same "files" requirement as replyToSupportTicket.
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), params,params.getJSONArray("files"));
            responseJson = new JSONObject(result);
        } catch (Exception e) {
            LOGGER.log(Level.INFO , "Exception while creating support ticket : " , e);
            responseJson = new JSONObject().put("status", "failed");
        }
        return responseJson;
    }
    
    /**
     * Returns the raw connection instead of parsed JSON so attachment bytes can be streamed;
     * fromClient goes as the string "true". null comes back on any exception, so callers must
     * check before calling fillFileResponse.
     */
    public static HttpURLConnection getSupportTicketAttachment(JSONObject params) {

        try {
            params.put("requestURL", CommunityUtil.getApiPath("server.support_tickets"));
            params.put("fromClient", String.valueOf(true));
            return CSURLConnection.getURLConnection(CommunityUtil.getCommunityAPIUrl(), params);
        } catch (Exception e) {
            LOGGER.log(Level.INFO , "Exception while getting support ticket attachments: " , e);
        }
        return null;
    }
    
    /**
     * Content-Disposition, when given, and the content type are set before anything is written to
     * getOutputStream, because servlet headers cannot change once the body is committed.
     */
    public static void fillFileResponse(HttpServletResponse response, HttpURLConnection httpConnection, String contentdispositionAttachment) throws Exception {
        if(contentdispositionAttachment != null) {
            response.setHeader("Content-Disposition", contentdispositionAttachment);
        }
        // HttpURLConnection.getInputStream throws for an HTTP error status, so nothing is written
        // and the exception reaches the caller.
        InputStream in = httpConnection.getInputStream();
        response.setContentType(httpConnection.getContentType());
        fillFileResponse(in, response.getOutputStream());
        in.close();
    }
    
    /**
     * Copies in 32768-byte chunks until read returns -1 at end of stream; closing the buffered
     * wrappers at the end of the try flushes the last partial buffer and also closes both
     * underlying streams.
     */
    public static void fillFileResponse(InputStream inputStream, OutputStream outputStream) throws Exception {
        try (BufferedInputStream bin = new BufferedInputStream(inputStream); BufferedOutputStream bout = new BufferedOutputStream(outputStream);) {
            byte[] buff = new byte[32768];
            int len = 0;
            while ((len = bin.read(buff)) > 0) {
                bout.write(buff, 0, len);
            }

        }
    }
}
