package com.zoho.stratus.sdk.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Any type or method with this annotation is not subject to backward
 * compatibility when upgrading. While we do attempt to minimize disruptive
 * changes to beta APIs, compatibility with prior versions is not guaranteed.
 */
@Documented
@Target({ElementType.TYPE,ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)
public @interface Beta {
}
