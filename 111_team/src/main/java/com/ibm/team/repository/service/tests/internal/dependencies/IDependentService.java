/*
 * Empty interface implemented by DependentService in the dependency start tests.
 */
package com.ibm.team.repository.service.tests.internal.dependencies;

public interface IDependentService {

}
