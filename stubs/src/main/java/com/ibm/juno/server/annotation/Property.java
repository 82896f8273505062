/*
 * Stand-in for com.ibm.juno.server.annotation.Property of a REST/serialization framework
 * which can't be had: a name/value setting of the serializers, parsers and bean context.
 */
package com.ibm.juno.server.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Property {

	String name();

	String value();
}
