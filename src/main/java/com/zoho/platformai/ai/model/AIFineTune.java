package com.zoho.platformai.ai.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A fine-tuning request: base model, training and validation files, name suffix and epochs.
 */
@Getter
@Setter
public class AIFineTune {
    private String baseModel;
    private String triainingFileId;
    private String validationFileId;
    private String displayName;
    private Integer epoch;
}
