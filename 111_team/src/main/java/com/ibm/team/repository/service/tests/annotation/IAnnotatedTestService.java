/*
 * Contract for the annotated test service: returns its collected results.
 */
package com.ibm.team.repository.service.tests.annotation;

public interface IAnnotatedTestService {

    public String getTestResults();
    
}
