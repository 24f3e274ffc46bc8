package com.zoho.platformai.ai.conf;

import lombok.Getter;
import lombok.Setter;

/**
 * A provider's settings: base URL, timeouts in milliseconds (0 waits for ever), an optional HTTP
 * proxy, and the default models and generation settings used when a reading names none.
 */
@Getter
@Setter
public class Configuration {
    private String baseURL;
    private int connectionTimeout;
    private int readTimeout;
    private String proxyHost;
    private int proxyPort;
    private String chatModel;
    private String completionModel;
    private String chatCompletionModel;
    private String textCompletionModel;
    private Float textCompletionTemperature;
    private Integer textCompletionMaxTokens;
    private Float textCompletionTopP;
    private Integer textCompletionChoices;
}
