/*
 * Empty interface implemented by both LazyStartService2 and LazyStartService4.
 */
package com.ibm.team.repository.service.tests.internal.dependencies;

public interface ILazyStartService2 {

}
