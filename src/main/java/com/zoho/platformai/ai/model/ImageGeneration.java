package com.zoho.platformai.ai.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Generated images, each a URL or base64 data as the request's response format asked.
 */
@Getter
@Setter
public class ImageGeneration {
    private List<String> images;
    private long created;
}
