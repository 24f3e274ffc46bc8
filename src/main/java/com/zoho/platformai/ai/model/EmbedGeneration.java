package com.zoho.platformai.ai.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Embedding vectors, one per input text.
 */
@Getter
@Setter
public class EmbedGeneration {
    private List<List<Double>> embeddings;
    private String model;
    private Usage usage;
}
