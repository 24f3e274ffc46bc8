package com.zoho.stratus.sdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a constructor, method or field that is meant for test code.
 *
 * These members SHOULD NOT be used directly. Use with caution;
 * they may change without warning.
 */
@Target({ElementType.CONSTRUCTOR, ElementType.METHOD, ElementType.FIELD})
public @interface SdkTestApi {
}
