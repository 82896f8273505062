/*
 * Describes one configuration property: its name, texts, default value, type, whether it is
 * required, who may read it and what a change needs before it takes effect. It has no target of
 * its own, so it appears only as an element value, and it is kept at runtime.
 */
package com.ibm.team.repository.service.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A configuration property of a service (see {@link Service#configProperties()}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface ConfigProperty {

    String name();

    String displayableName() default "";

    String description() default "";

    // Empty by default, because an annotation value cannot be null.
    String defaultValue() default "";

    /** "STRING", "INTEGER", "BOOLEAN"... */
    String type() default "STRING";

    boolean required() default false;

    AccessPolicy accessPolicy() default AccessPolicy.OPEN;

    UpdatePolicy updatePolicy() default UpdatePolicy.NO_RESTART_REQUIRED;
}
