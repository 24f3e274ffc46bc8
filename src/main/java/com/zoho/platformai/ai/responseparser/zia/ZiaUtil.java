/*
 * Both checks pass the response map unchanged to OpenAIErrorUtil.checkError. Generation and
 * translation answers are therefore judged by the same error rules and fail in the same way when
 * an error is found.
 */
package com.zoho.platformai.ai.responseparser.zia;

import com.zoho.platformai.ai.exception.AIAPIException;
import com.zoho.platformai.ai.responseparser.openai.OpenAIErrorUtil;

import java.util.HashMap;

/**
 * Error checks of this package's provider's answers, generation and translation alike.
 */
public class ZiaUtil {

    public static void checkError(HashMap<String, Object> responseMap) throws AIAPIException {
        OpenAIErrorUtil.checkError(responseMap);
    }

    public static void checkTranslationError(HashMap<String, Object> responseMap) throws AIAPIException {
        OpenAIErrorUtil.checkError(responseMap);
    }
}
