package com.ibm.rational.datacollection.common.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The type URI under which instances of the annotated class are persisted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PersistentType {

    /**
     * RUNTIME retention is what lets the serializers read this URI by reflection.
     */
    String value();
}
