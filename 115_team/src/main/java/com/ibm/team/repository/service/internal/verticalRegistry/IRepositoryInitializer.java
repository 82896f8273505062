/*
 * Declares a public interface that has no methods or constants.
 */
package com.ibm.team.repository.service.internal.verticalRegistry;

public interface IRepositoryInitializer {
}
