/*
 * Stand-in for com.ibm.juno.server.annotation.RestMethod of a REST/serialization framework
 * which can't be had: marks a method of a REST servlet as the handler of an HTTP method on a path
 * pattern (literal segments, {name} variables, and a trailing /* for the rest of the path).
 */
package com.ibm.juno.server.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.ibm.juno.server.RestConverter;
import com.ibm.juno.server.RestGuard;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RestMethod {

	/** The HTTP method(s), e.g. "GET", or a custom one such as "CANCEL". */
	String[] name();

	String path() default "/*";

	/** The status codes the method answers with (documentation). */
	int[] rc() default {};

	Class<? extends RestGuard>[] guards() default {};

	Class<? extends RestConverter>[] converters() default {};

	/** Properties for this method's serializers and parsers. */
	Property[] properties() default {};
}
