package com.zoho.log360.casb.crps.http;

import com.zoho.log360.casb.crps.http.exceptions.ErrorResponseException;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpStatusClass;

public class DefaultResponseValidator<T> implements ResponseValidator<T> {

	@Override
	public void validate(ApiResponse<? extends T> response) throws ErrorResponseException {
		final HttpResponseStatus status = response.status();
		final HttpStatusClass statusClass = status.codeClass();
		if((statusClass == HttpStatusClass.CLIENT_ERROR) 
				||(statusClass == HttpStatusClass.SERVER_ERROR)) {
			throw new ErrorResponseException(status);
		}	
	}

}
