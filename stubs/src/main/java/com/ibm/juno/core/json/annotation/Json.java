/*
 * Stand-in for com.ibm.juno.core.json.annotation.Json of a REST/serialization framework
 * which can't be had: marks a class (or property) as exchanged as JSON.
 */
package com.ibm.juno.core.json.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD })
public @interface Json {
}
