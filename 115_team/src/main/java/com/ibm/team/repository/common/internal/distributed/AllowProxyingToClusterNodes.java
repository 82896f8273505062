package com.ibm.team.repository.common.internal.distributed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method that a request may ask to run on a given node of the cluster: the
 * request is then passed on to that node (see AbstractRedirectToAnotherClusterNode).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AllowProxyingToClusterNodes {
}
