/*
 * A name and value pair, kept at runtime and usable only as an element value, such as a provided
 * service's properties.
 */
package com.ibm.team.repository.service.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A property published with a service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface ProvidesProperty {

    String name();

    String value();
}
