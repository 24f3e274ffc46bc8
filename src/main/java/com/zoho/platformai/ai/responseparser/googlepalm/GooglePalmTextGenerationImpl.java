/*
 * Turns a vendor response map into a TextGeneration. getResponse first runs
 * GooglePalmUtil.checkError, then takes the body either as the first element of a JSON array or as
 * a JSON object. A body flagged "stream" goes to processStreamChunks, which folds the chunk list
 * into the one candidates-shaped object that the rest of getResponse reads. Each candidate becomes
 * a GooglePalmTextImpl holding a mapped finish reason, its text, and its function calls as tools.
 * Usage and model version are copied when present.
 */
package com.zoho.platformai.ai.responseparser.googlepalm;

import com.zoho.platformai.ai.constants.PlatformAIConstants;
import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.FunctionImpl;
import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.TextGeneration;
import com.zoho.platformai.ai.model.TextGenerationImpl;
import com.zoho.platformai.ai.model.Tool;
import com.zoho.platformai.ai.model.ToolImpl;
import com.zoho.platformai.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePalmTextGenerationImpl extends TextGenerationImpl {
	
	private static final Logger LOGGER = Logger.getLogger(GooglePalmTextGenerationImpl.class.getName());
	
	public static TextGeneration getResponse(HashMap <String, Object> responseMap, String aiVendor)  throws AIException {
		
		// This has to run first because it throws on missing, unparseable or error bodies and on a
		// non-200 status. The parsing below relies on that.
		GooglePalmUtil.checkError(responseMap);
		
		JSONObject responseObj = new JSONObject();
		// When CommonUtil reports a valid array, only element 0 is used and any further elements
		// are ignored.
		JSONArray resArray = CommonUtil.getJSONArray(String.valueOf(responseMap.get("response")));
		if(CommonUtil.isValidJSONArray(resArray)) {
			responseObj = resArray.getJSONObject(0);
		}
		else {
			responseObj = CommonUtil.getJSONObject(String.valueOf(responseMap.get("response")));
		}
		TextGenerationImpl textGeneration = new TextGenerationImpl();
		// The chunk list is replaced by the synthesized single response, and the result is marked
		// as streamed with object type "stream.chunk".
		if(responseObj.has("stream") && responseObj.getBoolean("stream")){
			responseObj = processStreamChunks(responseObj);
			textGeneration.setStream(true);
			textGeneration.setObject("stream.chunk");
		}
		
		if(responseObj.has("usageMetadata")) {
			textGeneration.setUsage(new GoogleAIUsageImpl(responseObj.getJSONObject("usageMetadata")));
		}

		JSONArray responseList = null;
		List<Text> texts = new ArrayList<>();

		// getJSONArray throws if "candidates" is missing. A folded stream response always holds
		// exactly one candidate.
		responseList = responseObj.getJSONArray("candidates");

		for (int i = 0; i < responseList.length(); i++) {
			JSONObject responseDataObj = responseList.getJSONObject(i);

			GooglePalmTextImpl text = new GooglePalmTextImpl();
			if(responseDataObj.has("finishReason")) {
				String fr = "";
				String finishReasonStr = responseDataObj.getString("finishReason");
				// Vendor finish codes are mapped to platform labels, and the six blocking-style
				// codes all become CONTENT_FILTER. Anything else is logged and treated as STOP.
				// For example, "OTHER" or the empty reason from a stream that never sent one both
				// end up as the STOP label.
				if (finishReasonStr.equals("STOP")) {
					fr = PlatformAIConstants.FinishReason.STOP.getLabel();
				} else if (finishReasonStr.equals("MAX_TOKENS")) {
					fr = PlatformAIConstants.FinishReason.MAXTOKENS.getLabel();
				} else if (finishReasonStr.equals("SAFETY") || finishReasonStr.equals("RECITATION")
						|| finishReasonStr.equals("LANGUAGE") || finishReasonStr.equals("BLOCKLIST")
						|| finishReasonStr.equals("PROHIBITED_CONTENT")
						|| finishReasonStr.equals("SPII")) {
					fr = PlatformAIConstants.FinishReason.CONTENT_FILTER.getLabel();
				} else {
					LOGGER.log(Level.SEVERE, "Unknown finish reason {0}", finishReasonStr);
					fr = PlatformAIConstants.FinishReason.STOP.getLabel();
				}
				text.setFinish_reason(fr);
			}
			
			if(responseDataObj.has("content")) {
				JSONObject contentObj = responseDataObj.getJSONObject("content");
				if(contentObj.has("parts")) {
					JSONArray parts = contentObj.getJSONArray("parts");
					List<Tool> tools = new ArrayList<>();
					text.setRole("assistant");
					for(int j=0; j<parts.length(); j++) {
						JSONObject partObj = parts.getJSONObject(j);
						// Each text part overwrites the previous one, so with several text parts
						// only the last survives.
						if(partObj.has("text")) {
							text.setContent(partObj.getString("text"));
							text.setText(partObj.getString("text"));
						}
						else if(partObj.has("functionCall")) {
							JSONObject functionCall = partObj.getJSONObject("functionCall");
							ToolImpl tool = new ToolImpl();
							tool.setType("function");
							FunctionImpl function = new FunctionImpl();
							function.setName(functionCall.getString("name"));
							function.setArguments(functionCall.getJSONObject("args").toString());
							tool.setFunction(function);
							tools.add(tool);
						}
					}
					// tool_calls stays null when the candidate had no function calls.
					if(CommonUtil.isValidArrayList(tools)) {
						text.setTool_calls(tools);
					}
				}
			}
			texts.add(text);
		}

		textGeneration.setData(texts);
		if(responseObj.has("modelVersion")) {
			textGeneration.setModel(responseObj.getString("modelVersion"));
		}
		return textGeneration;
	}
	
	/**
	 * The content from results[0] of each chunk is concatenated in order, so chunks "Hel" and "lo"
	 * give "Hello". Metadata from later chunks overwrites earlier values, so the last chunk
	 * carrying finishReason, usageMetadata or model decides each one.
	 */
	private static JSONObject processStreamChunks(JSONObject responseObj) {
		StringBuilder text = new StringBuilder();
		JSONArray dataArr = responseObj.getJSONArray("data");
		JSONObject tokenMetadata = new JSONObject();
		String finishReason = "";
		String model = "";
		for(int i=0; i<dataArr.length(); i++) {
			JSONObject data = dataArr.getJSONObject(i);
			JSONObject dataResObj = data.getJSONObject("data");
			text.append(dataResObj.getJSONArray("results").getJSONObject(0).getString("content"));
			if(data.has("metadata")) {
				JSONObject usage = data.getJSONObject("metadata");
				if(usage.has("finishReason")) {
					finishReason = usage.getString("finishReason");
				}
				if(usage.has("usageMetadata")) {
					tokenMetadata = usage.getJSONObject("usageMetadata");
				}
				if(usage.has("model")) {
					model = usage.getString("model");
				}
			}
		}
		JSONObject response = new JSONObject();
		JSONArray candidates = new JSONArray();
		JSONObject candidate = new JSONObject();
		JSONObject content = new JSONObject();
		JSONArray parts = new JSONArray();
		JSONObject part = new JSONObject();
		part.put("text", text.toString());
		parts.put(part);
		content.put("parts", parts);
		// The "model" role is added only for STOP. getResponse sets the role to "assistant"
		// whenever parts exist and never reads this value.
		if(finishReason.equalsIgnoreCase("STOP")) {
			content.put("role", "model");
		}
		candidate.put("content", content);
		candidate.put("finishReason", finishReason);
		candidates.put(candidate);
		response.put("candidates", candidates);
		// The value is always written, even as an empty object, so a streamed response always gets
		// a usage object.
		response.put("usageMetadata", tokenMetadata);
		// The key is left out when no chunk named a model, so the model stays unset on the result.
		if(!model.isEmpty()) {
			response.put("modelVersion", model);
		}
		return response;
		
	}
	
}
