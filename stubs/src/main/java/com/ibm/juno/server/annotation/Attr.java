/*
 * Stand-in for com.ibm.juno.server.annotation.Attr of a REST/serialization framework
 * which can't be had: binds a parameter to a path variable ({name} in the method path; the
 * parameter name is not known at run time, so without a name the variables are taken in order).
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
public @interface Attr {

	String value() default "";
}
