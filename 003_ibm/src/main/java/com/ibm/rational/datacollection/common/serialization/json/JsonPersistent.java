package com.ibm.rational.datacollection.common.serialization.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The JSON property name under which the annotated field is persisted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonPersistent {

    /**
     * Key in the JSON object; RUNTIME retention lets the serializers find it by reflection.
     */
    String value();
}
