package com.zoho.platformai.ai.model;

import lombok.Getter;
import lombok.Setter;

/**
 * An attachment's data: a URL or a data: URI.
 */
@Getter
@Setter
public class AIMessageAttachment {
    private String data;
}
