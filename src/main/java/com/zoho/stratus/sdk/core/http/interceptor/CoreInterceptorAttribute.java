/*
 * Declares two typed Attribute keys, an Integer execution attempt and a Boolean MD5-checksum flag,
 * for the Attributes passed to interceptors; the private constructor keeps the class
 * uninstantiable.
 */
package com.zoho.stratus.sdk.core.http.interceptor;

import com.zoho.stratus.sdk.annotations.SdkInternalApi;
import com.zoho.stratus.sdk.utils.Attribute;

@SdkInternalApi
public final class CoreInterceptorAttribute  {
    public static final Attribute<Integer> EXECUTION_ATTEMPT = new Attribute<>("SdkInternalExecutionAttempt");
    public static final Attribute<Boolean> MD5_CHECKSUM_REQUIRED = new Attribute<>("Md5ChecksumRequired");

    private CoreInterceptorAttribute() {
    }
}
