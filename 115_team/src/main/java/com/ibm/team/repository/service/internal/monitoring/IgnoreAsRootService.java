package com.ibm.team.repository.service.internal.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method whose calls are not counted as root service calls by the service
 * execution monitoring (the calls it makes are counted as the roots instead).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IgnoreAsRootService {
}
