package com.ibm.team.repository.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Cache-Control header the answers of a service method get (such as "no-store"); the value
 * must not be empty.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CacheControl {

    /**
     * The header value as sent, e.g. "no-store"; with runtime retention it is read by reflection.
     */
    String value();
}
