/*
 * Controller reply envelope: STATUS_CODE and STATUS_MSG strings around a typed payload.
 */
package com.zoho.log360.casb.crps.controller.casb;

import com.fasterxml.jackson.annotation.JsonProperty;

public record ControllerResponse<T>(@JsonProperty("STATUS_CODE") String statusCode, @JsonProperty("STATUS_MSG") String statusMsg, T response) {

}
