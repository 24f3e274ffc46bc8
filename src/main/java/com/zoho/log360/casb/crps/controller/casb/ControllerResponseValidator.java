package com.zoho.log360.casb.crps.controller.casb;

import com.zoho.log360.casb.crps.http.ApiResponse;
import com.zoho.log360.casb.crps.http.ResponseValidator;
import com.zoho.log360.casb.crps.http.exceptions.ErrorResponseException;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpStatusClass;

/**
 * Validates responses from the controller using the status code carried in
 * the response body.
 */
public class ControllerResponseValidator implements ResponseValidator<ControllerResponse<?>> {

    @Override
    public void validate(final ApiResponse<? extends ControllerResponse<?>> response) throws ErrorResponseException {
        // The outcome comes from STATUS_CODE in the body, not from the HTTP status of the reply.
        final var status = ControllerApiProps.StatusCode.statusOf(response.data().statusCode());
        // Status codes that have no known mapping are treated as server errors.
        if (status == null) {
            throw new ErrorResponseException(HttpResponseStatus.INTERNAL_SERVER_ERROR, response.data().statusMsg());
        }
        // Otherwise only client and server error classes throw, carrying the controller's STATUS_MSG. All
        // other classes pass.
        switch (status.codeClass()) {
            case CLIENT_ERROR:
            case SERVER_ERROR:
                throw new ErrorResponseException(status, response.data().statusMsg());
        }
    }

}
