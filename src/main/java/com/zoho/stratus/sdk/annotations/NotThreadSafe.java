package com.zoho.stratus.sdk.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Any object with this annotation is not safe to be concurrently accessed by multiple threads. Other non-concurrent
 * operations can be invoked and may behave as expected. However, if concurrent calls to the object are made, unexpected
 * results can occur.
 *
 * Using these objects in concurrent invocations should only be done if it is an immutable object with additional
 * documentation indicating that the object is thread safe.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface NotThreadSafe {
}
