package com.zoho.stratus.sdk.core;

import com.zoho.stratus.sdk.annotations.SdkInternalApi;

/**
 * All request Response models that is reflected as JSON should implement JsonPojo
 */
@SdkInternalApi
public interface JsonPojo {
}
