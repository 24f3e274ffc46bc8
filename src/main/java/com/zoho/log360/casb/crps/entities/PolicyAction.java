/*
 * Policy outcomes, each with a numeric id. @JsonValue makes Jackson write each constant as its
 * lowercase label, so BLOCK is written as "block".
 */
package com.zoho.log360.casb.crps.entities;

import com.fasterxml.jackson.annotation.JsonValue;

public enum PolicyAction {

    ALLOW("allow",1),
    BLOCK("block",2);

    private final String label;
    private final int id;

    PolicyAction(final String label,final int id){
        this.label=label;
        this.id=id;
    }

    @JsonValue
    public String getLabel(){
        return label;
    }

    public int getId(){
        return id;
    }
}
