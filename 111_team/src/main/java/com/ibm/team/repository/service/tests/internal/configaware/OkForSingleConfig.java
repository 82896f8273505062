package com.ibm.team.repository.service.tests.internal.configaware;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for test classes and methods to indicate that they should be run in a single
 * configuration setting in a multi-configuration server.
 */
@Retention(value= RetentionPolicy.RUNTIME)
public @interface OkForSingleConfig {
}
