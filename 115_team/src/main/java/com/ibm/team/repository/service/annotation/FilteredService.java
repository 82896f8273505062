package com.ibm.team.repository.service.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A service needed only in the state the filter (an OSGi filter over the service's properties,
 * such as "(inProgress=false)") selects.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface FilteredService {

    // The empty target allows use only as a member value of Service. Both members have no default,
    // so every use must give them.
    Class<?> service();

    String filter();
}
