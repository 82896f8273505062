package com.ibm.team.repository.service.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service (its interface or implementation) that authenticates on behalf of others, such
 * as a proxy that answers with the state of a user's authentication: the servlet lets requests
 * through to it for users whose contributor record has no identities, is archived or is the
 * disabled built-in administrator, and for users in none of the repository's groups (see
 * SecurityHelper#isAuthenticatingProxyService).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AuthenticatingProxyService {
}
