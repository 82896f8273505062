/*
 * Empty interface implemented by LazyStartService1 and requested by DependencyStartTests.
 */
package com.ibm.team.repository.service.tests.internal.dependencies;

public interface ILazyStartService1 {

}
