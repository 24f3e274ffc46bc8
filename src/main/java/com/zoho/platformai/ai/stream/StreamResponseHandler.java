package com.zoho.platformai.ai.stream;

import com.zoho.platformai.ai.pii.PIIResponseHandler;

import org.json.JSONObject;

/**
 * <p>
 * Interface to handle stream response.
 * </p>
 * 
 */
public interface StreamResponseHandler {

	/**
	 * Method to set server sent event headers. 
	 * @throws Exception if exception occurs
	 */
	void setServerSentEventHeaders() throws Exception;

	/**
	 * Method to stream data to client with write server sent event.
	 * @param data jsonObject
	 * @throws Exception exception
	 */
	void writeServerSentEvents(JSONObject data) throws Exception;

	/**
	 * Method to close stream response connections.
	 * @throws Exception exception
	 */
	void closeServerSentEvents() throws Exception;


	 /**
     * Method to get the instance of PIIResponseHandler
	 * @return PIIResponseHandler respone handler.
     */
    PIIResponseHandler getPIIHandler();
}
