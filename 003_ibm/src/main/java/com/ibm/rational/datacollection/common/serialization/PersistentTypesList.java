package com.ibm.rational.datacollection.common.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lists the concrete types the serializers may create when they read a value declared as the
 * annotated type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PersistentTypesList {

    /**
     * RUNTIME retention keeps this list readable by reflection while a value is being read.
     */
    Class<?>[] types();
}
