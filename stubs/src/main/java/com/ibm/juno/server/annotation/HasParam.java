/*
 * Stand-in for com.ibm.juno.server.annotation.HasParam of a REST/serialization framework
 * which can't be had: binds a boolean parameter to whether a query (or form) parameter is given.
 */
package com.ibm.juno.server.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface HasParam {

	String value();
}
