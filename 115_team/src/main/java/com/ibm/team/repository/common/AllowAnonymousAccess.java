package com.ibm.team.repository.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service interface that may be called without authentication.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface AllowAnonymousAccess {

    /**
     * @return whether an authentication the client offers is still used (so an authenticated
     *         caller is known to the service)
     */
    boolean attemptOptionalAuthentication() default false;

    /**
     * @return whether the servlet looks up the caller's contributor before calling the service
     */
    boolean fetchContributor() default true;
}
