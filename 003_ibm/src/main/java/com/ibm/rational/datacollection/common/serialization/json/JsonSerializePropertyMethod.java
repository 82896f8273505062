package com.ibm.rational.datacollection.common.serialization.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method that gives the value of a JSON property, a list of contentType.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsonSerializePropertyMethod {

    /**
     * JSON property under which the returned list is written.
     */
    String property();

    /**
     * Class of each element in that list.
     */
    Class<?> contentType();
}
