/*
 * Turns the data array of an images answer into a list of strings, one per entry, in order.
 */
package com.zoho.platformai.ai.responseparser.openai;

import com.zoho.platformai.ai.exception.AIException;
import com.zoho.platformai.ai.model.ImageGeneration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses an images answer: each image's URL, or its base64 data when that was asked for.
 */
public class ImageGenerationImpl extends ImageGeneration {

    public static ImageGeneration getResponse(HashMap<String, Object> responseMap, String aiVendor) throws AIException {
        OpenAIErrorUtil.checkError(responseMap);
        JSONObject responseObj = new JSONObject(String.valueOf(responseMap.get("response")));
        List<String> images = new ArrayList<>();
        // A missing data array yields an empty image list rather than an error.
        JSONArray data = responseObj.optJSONArray("data", new JSONArray());
        for (int i = 0; i < data.length(); i++) {
            JSONObject image = data.getJSONObject(i);
            // url wins over b64_json; an entry with neither adds null, so positions still match
            // the data array, and three entries give three items.
            images.add(image.has("url") ? image.getString("url") : image.optString("b64_json", null));
        }
        ImageGenerationImpl imageGeneration = new ImageGenerationImpl();
        imageGeneration.setImages(images);
        // A missing created gives 0.
        imageGeneration.setCreated(responseObj.optLong("created"));
        return imageGeneration;
    }
}
