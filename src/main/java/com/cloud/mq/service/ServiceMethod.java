/*
 * Marks a handler method for remote calls; a blank value registers it under the method's own Java
 * name.
 */
package com.cloud.mq.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD) 
@Retention(RetentionPolicy.RUNTIME) 
@Documented
public @interface ServiceMethod {
	String value() default "";
}
