/*
 * Marks interface methods at runtime with the id that PayloadFormatter stores in place of the
 * Method.
 */
package com.zoho.instrument.ma;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodAnnotation
{
	String id(); 
}
