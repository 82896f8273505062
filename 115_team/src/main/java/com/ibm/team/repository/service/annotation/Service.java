package com.ibm.team.repository.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.ibm.team.repository.common.transport.internal.registry.IServiceProviderElementDescriptor;

/**
 * Declares a service class to the service registry: the services it needs (possibly only in a
 * state chosen by a filter) and may use, the services and properties it provides, its
 * configuration properties with their validator (Object when none), and when it is started.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {

    /**
     * Runtime retention lets the registry read these members by reflection. Plain arrays take any
     * registration; the filtered lists restrict a dependency to the state their filter selects.
     */
    Class<?>[] requiredServices() default {};

    FilteredService[] requiredFilteredServices() default {};

    Class<?>[] optionalServices() default {};

    FilteredService[] optionalFilteredServices() default {};

    ProvidesService[] provides() default {};

    ProvidesProperty[] providesProperties() default {};

    ConfigProperty[] configProperties() default {};

    /**
     * Object.class means no validator, because an annotation member cannot default to null.
     */
    Class<?> configPropertyValidator() default Object.class;

    /**
     * Unless a class says otherwise, it is started early.
     */
    IServiceProviderElementDescriptor.StartPolicy startPolicy() default IServiceProviderElementDescriptor.StartPolicy.EARLY;
}
