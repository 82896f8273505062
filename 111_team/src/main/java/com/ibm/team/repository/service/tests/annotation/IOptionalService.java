/*
 * Dependency that AnnotatedTestService declares as optional; test returns a status.
 */
package com.ibm.team.repository.service.tests.annotation;

public interface IOptionalService {
    public String test();
}
