package com.zoho.log360.casb.crps.http;

import io.netty.handler.codec.http.HttpResponseStatus;

public record ApiResponse<T>(HttpResponseStatus status, T data) {

}
