/*
 * An empty interface with no methods or constants.
 */
package com.ibm.team.repository.common.service;

public interface IExternalUserRegistryService {
}
