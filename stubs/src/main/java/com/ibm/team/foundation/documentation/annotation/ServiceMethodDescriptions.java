/*
 * Stand-in for the service documentation annotations of the team server platform
 * (com.ibm.team.foundation.documentation.annotation), which can't be had: markers that the
 * platform's service documentation pages read from the service classes.
 */
package com.ibm.team.foundation.documentation.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ServiceMethodDescriptions {
	ServiceMethodDescription[] value();
}
