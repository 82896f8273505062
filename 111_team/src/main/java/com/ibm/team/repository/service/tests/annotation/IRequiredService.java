/*
 * Dependency that AnnotatedTestService declares as required; test returns a status.
 */
package com.ibm.team.repository.service.tests.annotation;

public interface IRequiredService {
    public String test();
}
