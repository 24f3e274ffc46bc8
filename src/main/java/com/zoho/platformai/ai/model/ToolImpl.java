/*
 * Tool holder; parsed tool calls get id, type and function, while role stays null.
 */
package com.zoho.platformai.ai.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ToolImpl implements Tool {
    private String id;
    private String type;
    private String role;
    private Function function;
}
