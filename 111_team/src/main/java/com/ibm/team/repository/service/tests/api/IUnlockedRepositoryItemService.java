/*
 * Adds no members; it only extends IRepositoryItemService under a separate type name.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.service.IRepositoryItemService;

public interface IUnlockedRepositoryItemService extends IRepositoryItemService {
}
