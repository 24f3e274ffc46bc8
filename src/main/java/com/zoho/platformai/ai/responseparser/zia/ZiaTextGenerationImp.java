/*
 * Converts ZIA service results into the platform's TextGeneration model, for both completion and
 * translation calls, and reshapes raw ZIA streaming lines into "generate" events. getResponse and
 * getTranslationResponse first let ZiaUtil reject error results, then read the JSON body stored
 * under the map's "response" key. processStreamChunk turns each "data: {...}" line into an event
 * that may hold a results chunk and, on the last token, usage metadata. When getResponse sees a
 * body flagged "stream", convertStreamDataToCompletion reads events of that same shape from its
 * "data" array and joins their text into one completion.
 */
package com.zoho.platformai.ai.responseparser.zia;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.Reading;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TextGenerationImpl;
import com.zoho.platformai.ai.model.Usage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to parse generic ZIA response.
 */
public class ZiaTextGenerationImp extends TextGenerationImpl
{

	/**
	 * Logger declaration.
	 */
	private static final Logger LOGGER = Logger.getLogger(ZiaTextGenerationImp.class.getName());

	/**
	 * This method is used to get the Text Generation based on ZIA output.
	 * @param responseMap response hash map
	 * @param reading reading providing the model
	 * @return object of text generation
	 * @throws AIException if any exception occurs
	 */
	public static TextGeneration getResponse(HashMap<String, Object> responseMap, Reading reading) throws AIException
	{
		// Error results throw here before any parsing. The body must be JSON object text, or the
		// constructor below throws JSONException.
		ZiaUtil.checkError(responseMap);
		ZiaTextGenerationImp textGeneration = new ZiaTextGenerationImp();
		List<Text> texts = new ArrayList<>();
		JSONObject response = new JSONObject(String.valueOf(responseMap.get("response")));
		// A stream body is first collapsed into a plain object holding "response" and possibly
		// "usage", so the key lookups below see only those keys in that case.
		if(response.has("stream") && response.getBoolean("stream")) {
			response = convertStreamDataToCompletion(response);
			textGeneration.setObject("stream.chunk");
			textGeneration.setStream(true);
		}
		TextImpl text = null;
		// Keys are tried in this fixed order and only the first one present is used; a body
		// holding both "summary" and "keywords" yields the summary. "response" is turned into text
		// with toString, so arrays and objects are accepted, while every other key must hold a
		// string or getString throws. If no key matches, text stays null and the list holds one
		// null entry.
		if(response.has("response")) {
			Object res = response.get("response");
			text = new TextImpl(res.toString());
		} else if(response.has("tldr")) {
			text = new TextImpl(response.getString("tldr"));
		} else if(response.has("summary")) {
			text = new TextImpl(response.getString("summary"));
		} else if(response.has("bullet_points")) {
			text = new TextImpl(response.getString("bullet_points"));
		} else if(response.has("answer")) {
			text = new TextImpl(response.getString("answer"));
		} else if(response.has("keywords")) {
			text = new TextImpl(response.getString("keywords"));
		} else if(response.has("sentiment")) {
			text = new TextImpl(response.getString("sentiment"));
		} else if(response.has("tone")) {
			text = new TextImpl(response.getString("tone"));
		} else if(response.has("label")) {
			text = new TextImpl(response.getString("label"));
		} else if (response.has("app")) {
			text = new TextImpl(response.getString("app"));
		} else if (response.has("action")) {
			text = new TextImpl(response.getString("action"));
		} else if (response.has("attributes")) {
			text = new TextImpl(response.getString("attributes"));
		} else if (response.has("follow_up")) {
			text = new TextImpl(response.getString("follow_up"));
		} else if (response.has("highlights")) {
			text = new TextImpl(response.getString("highlights"));
		} else if (response.has("topics")) {
			text = new TextImpl(response.getString("topics"));
		} else if (response.has("info")) {
			text = new TextImpl(response.getString("info"));
		}
		texts.add(text);
		textGeneration.setData(texts);
		// The model name comes from the caller's reading, not from the response body.
		textGeneration.setModel(reading.getModel());
		if(response.has("usage")) {
			Usage usage = new ZiaUsageImpl(response.getJSONObject("usage"));
			textGeneration.setUsage(usage);
		}
		return textGeneration;
	}
	public static TextGeneration getTranslationResponse(HashMap<String, Object> responseMap, Reading reading) throws AIException
	{
		ZiaUtil.checkTranslationError(responseMap);
		ZiaTextGenerationImp textGeneration = new ZiaTextGenerationImp();
		List<Text> texts = new ArrayList<>();
		JSONObject response = new JSONObject(String.valueOf(responseMap.get("response")));
		TextImpl text = null;
		// Only the "translate" string of the first array element is used, and optString gives an
		// empty string when that key is absent. Without a "translation" key the data list holds a
		// single null. Model and usage are not set on this path.
		if(response.has("translation")) {
			JSONArray translations = response.optJSONArray("translation");
			JSONObject translation = translations.getJSONObject(0);
			text = new TextImpl(translation.optString("translate")) ;
		}
		texts.add(text);
		textGeneration.setData(texts);
		return textGeneration;
	}
	/**
	 * This method is used to process the content recieved from ZIA stream
	 * 
	 * @param eventsArr raw stream lines, each expected as "data: {...}"
	 * @return array of generate events, or null if the input is empty
	 */
	public static JSONArray processStreamChunk(JSONArray eventsArr) {
		LOGGER.log(Level.FINE, "Events Array {0}", new String[]{String.valueOf(eventsArr)} );
		if(eventsArr != null && eventsArr.length() > 0) {
			JSONArray resultArr = new JSONArray();
			for (int i = 0; i < eventsArr.length(); i++) {
				String data = eventsArr.optString(i);
				// Only lines with the exact "data: " prefix whose trimmed remainder starts with
				// "{" and ends with "}" are parsed. Any other line is skipped without producing an
				// event.
				if(data != null && data.startsWith("data: ")) {
					data = data.replaceFirst("data: ", "").trim();
					if(data.startsWith("{") && data.endsWith("}")) {
						// A line that fails to parse is logged and skipped, so one bad line does
						// not lose the events already gathered in this batch.
						try {
						JSONObject dataObj = new JSONObject(data);
						JSONObject resultObj = processStreamObject(dataObj);
						JSONObject usage = processStreamObjectForUsage(dataObj);
						LOGGER.log(Level.FINE, "Stream Result Object {0}", new String[]{String.valueOf(resultObj)} );
						JSONObject containerObj;
						// Every parsed line yields one "generate" event. "data" is added only when
						// the line carried "response", while "metadata" is always present and
						// holds usage only on the line marked done.
						if(resultObj != null && resultObj.has("results")) {
							containerObj = new JSONObject();
							containerObj.put("data", resultObj);
							containerObj.put("metadata", usage);
							containerObj.put("event", "generate");
							resultArr.put(containerObj);
						} else {
							containerObj = new JSONObject();
							containerObj.put("metadata", usage);
							containerObj.put("event", "generate");
							resultArr.put(containerObj);
						}
						} catch (JSONException je) {
							LOGGER.log(Level.SEVERE, "Exception occurred", je);
						}
					}
				}
			}
			LOGGER.log(Level.FINE, "Result Array {0}", new String[]{String.valueOf(resultArr)} );
			return resultArr;
		}
		// Null is returned only for null or empty input. An empty array means lines were given but
		// none qualified.
		return null;
	}

	/**
	 * This method is used to process the ZIA stream chunk
	 * 
	 * @param streamObj Accumulated ZIA Stream Chunk
	 * @return stream chunk object, or null if streamObj is null
	 */
	private static JSONObject processStreamObject(JSONObject streamObj) {
		if(streamObj != null) {
			JSONObject resultObj = new JSONObject();
			JSONArray resultsArr;
			String text = null;
			
			if(streamObj.has("response")) {
				// Only the first element of the "response" array is taken as this chunk's text,
				// and it is stored at index 0, which is the shape convertStreamDataToCompletion
				// reads. For example, {"response":["Hel"]} becomes
				// {"results":[{"index":0,"content":"Hel"}],"object":"stream.chunk"}. A non-array
				// "response" throws JSONException, which the caller catches.
				text = streamObj.getJSONArray("response").optString(0);
				resultsArr = new JSONArray();
				resultsArr.put(new JSONObject().put("index", 0).put("content", text));
				resultObj.put("results", resultsArr);
			}
				resultObj.put("object", "stream.chunk");
			return resultObj;
		}
		return null;
	}

	private static JSONObject processStreamObjectForUsage(JSONObject streamObj) {
		if(streamObj != null) {
			JSONObject resultObj = new JSONObject();
			JSONObject usageJson;
			// Usage is copied only when "done" is true; on every other line the result is an empty
			// object.
			if(streamObj.has("done") && streamObj.getBoolean("done") ) { //last token.
				usageJson = streamObj.optJSONObject("usage");
				if(usageJson != null) {
					resultObj.put("usage", usageJson);
				}	
			}
			return resultObj;
		}
		return null;
	}

	
	private static JSONObject convertStreamDataToCompletion(JSONObject responseObj) {
		LOGGER.log(Level.FINE, "Response Object {0}", new String[]{String.valueOf(responseObj)} );
		if(responseObj != null && responseObj.has("data")) {
			JSONArray responseArr = responseObj.getJSONArray("data");
			JSONObject dataObj = new JSONObject();
			StringBuilder textDataBuilder = new StringBuilder();
			// Content is appended in array order, so events must be in the order they were
			// emitted; contents "Hel" then "lo" give "Hello". Only results index 0 of each event
			// is read. If several events carry usage, the last one wins.
			for (int i = 0; i < responseArr.length(); i++) {
				JSONObject streamObj = responseArr.getJSONObject(i);
				JSONObject tempObj = streamObj.has("data")? streamObj.getJSONObject("data"): new JSONObject();
				if(tempObj.has("results")) {
					JSONArray resultArr = tempObj.getJSONArray("results");
					textDataBuilder.append(resultArr.getJSONObject(0).getString("content"));
				}
				JSONObject metadata = streamObj.has("metadata") ? streamObj.getJSONObject("metadata") : new JSONObject();
				if(metadata.has("usage")) {
					JSONObject usageJson = metadata.getJSONObject("usage");
					dataObj.put("usage", usageJson);
				}
			}
			dataObj.put("response", textDataBuilder.toString());
			dataObj.put("stream", true);
			LOGGER.log(Level.FINE, "Data Object {0}", new String[]{String.valueOf(dataObj)} );
			return dataObj;
		}
		return null;
	}
}
