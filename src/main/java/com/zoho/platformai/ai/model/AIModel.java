/*
 * One model entry of a models list, as OpenAIModelImpl fills it.
 */
package com.zoho.platformai.ai.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AIModel {
    private String id;
    private String ownedBy;
    private long created;
}
