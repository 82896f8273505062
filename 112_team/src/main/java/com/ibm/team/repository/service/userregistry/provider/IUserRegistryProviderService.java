/*
 * Declares no methods, so it serves only to name a service type.
 */
package com.ibm.team.repository.service.userregistry.provider;

public interface IUserRegistryProviderService {
}
