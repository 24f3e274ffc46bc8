/*
 * Function holder; the chat parser fills only name and arguments, leaving description and
 * parameters null.
 */
package com.zoho.platformai.ai.model;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONObject;

@Getter
@Setter
public class FunctionImpl implements Function {
    private String name;
    private String description;
    private JSONObject parameters;
    private String arguments;
}
