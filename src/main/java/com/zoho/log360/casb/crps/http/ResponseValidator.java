package com.zoho.log360.casb.crps.http;

import com.zoho.log360.casb.crps.http.exceptions.ErrorResponseException;

public interface ResponseValidator<T> {

	void validate(ApiResponse<? extends T> response) throws ErrorResponseException;
	
	public static<U> ResponseValidator<U> defaultValidator() {
		return new DefaultResponseValidator<U>();
	}
}
