package com.ibm.team.repository.service.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A service interface a service class provides, with the alias of its URI, its published
 * properties and the factory (Object when none) of the wrapper put around it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface ProvidesService {

    Class<?> service();

    String uriAlias() default "";

    ProvidesProperty[] properties() default {};

    // Object.class stands for "no wrapper", because an annotation member cannot default to null.
    Class<?> wrapperFactory() default Object.class;
}
