/*
 * Stand-in for com.ibm.juno.server.annotation.RestResource of a REST/serialization framework
 * which can't be had: declares a REST servlet class: its path, serializers, parsers, filters,
 * encoders, converters, guards, properties, default headers and message bundle. Settings of
 * superclasses are merged in (the subclass wins).
 */
package com.ibm.juno.server.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.annotation.Inherited;

import com.ibm.juno.core.encoders.Encoder;
import com.ibm.juno.core.parser.Parser;
import com.ibm.juno.core.serializer.Serializer;
import com.ibm.juno.server.RestConverter;
import com.ibm.juno.server.RestGuard;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RestResource {

	/** The path the servlet is served at, e.g. "/serverMessages". */
	String path() default "";

	/** Base name of the message bundle, relative to the class's package, e.g. "nls/messages". */
	String messages() default "";

	@SuppressWarnings("rawtypes")
	Class<? extends Serializer>[] serializers() default {};

	@SuppressWarnings("rawtypes")
	Class<? extends Parser>[] parsers() default {};

	/** PojoFilter classes, or classes whose beans show only that class's properties. */
	Class<?>[] filters() default {};

	Class<? extends Encoder>[] encoders() default {};

	Class<? extends RestConverter>[] converters() default {};

	Class<? extends RestGuard>[] guards() default {};

	Property[] properties() default {};

	/** "Name: value" headers taken when the request has none of that name. */
	String[] defaultRequestHeaders() default {};

	/** "Name: value" headers set on every response. */
	String[] defaultResponseHeaders() default {};
}
