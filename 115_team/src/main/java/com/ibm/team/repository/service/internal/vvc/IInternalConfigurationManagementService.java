package com.ibm.team.repository.service.internal.vvc;

/**
 * Internal operations of the configuration management of configuration-aware items.
 */
public interface IInternalConfigurationManagementService {
}
