package com.ibm.rational.datacollection.common.serialization.rdf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The RDF property URI under which the annotated field is persisted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RdfPersistent {

    /**
     * Property URI for the field; RUNTIME retention keeps it readable by reflection.
     */
    String value();
}
