package com.ibm.rational.datacollection.common.serialization.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method that loads a JSON property: it takes the property's value, read as a list of
 * contentType.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsonLoadPropertyMethod {

    /**
     * Name of the JSON property whose value is passed to the marked method.
     */
    String property();

    /**
     * Class of each element in that list.
     */
    Class<?> contentType();
}
