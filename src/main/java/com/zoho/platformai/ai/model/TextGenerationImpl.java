/*
 * Settable text generation; the chat parser fills it, setting stream true and object
 * "stream.chunk" for joined streams.
 */
package com.zoho.platformai.ai.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TextGenerationImpl implements TextGeneration {
    private List<Text> data;
    private Usage usage;
    private String model;
    private boolean stream;
    private String object;
}
