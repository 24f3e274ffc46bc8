/*
 * Supplies the body of a request as a RequestBodyContent.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.nebula.requests.RequestBodyContent;

public interface Content {

  RequestBodyContent getRequestBody();

}
