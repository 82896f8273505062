/*
 * Adds no members; it only extends IConfigurationAwareRepositoryItemService under a separate type
 * name.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;

public interface IUnlockedConfigurationAwareRepositoryItemService extends IConfigurationAwareRepositoryItemService {
}
