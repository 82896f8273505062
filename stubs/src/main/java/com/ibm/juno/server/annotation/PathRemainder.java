/*
 * Stand-in for com.ibm.juno.server.annotation.PathRemainder of a REST/serialization framework
 * which can't be had: binds a parameter to the part of the path matched by the trailing /*.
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
public @interface PathRemainder {
}
