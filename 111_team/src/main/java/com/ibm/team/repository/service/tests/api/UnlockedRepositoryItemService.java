/*
 * Exposes RepositoryItemService, unchanged, under the IUnlockedRepositoryItemService interface.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.service.internal.RepositoryItemService;

public class UnlockedRepositoryItemService extends RepositoryItemService 
    implements IUnlockedRepositoryItemService {
}
