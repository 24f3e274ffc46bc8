package com.zoho.platformai.ai.model;

import lombok.Getter;
import lombok.Setter;

/**
 * One part of a message: text, or an image attachment.
 */
@Getter
@Setter
public class AIMessageContent {
    private String type;
    private String text;
    private AIMessageAttachment attachment;
}
