/*
 * Empty interface implemented by LazyStartService3 and requested through getService.
 */
package com.ibm.team.repository.service.tests.internal.dependencies;

public interface ILazyStartService3 {

}
