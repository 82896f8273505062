/*
 * Empty interface declared alongside the other lazy start service interfaces.
 */
package com.ibm.team.repository.service.tests.internal.dependencies;

public interface ILazyStartService4 {

}
