package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.service.internal.permission.read.dataaccess.IItemContextMediatorService;

/**
 * Serves a type that is being made configuration aware while the tables are added: the items are
 * read and written through the configuration-aware service, the migration calls (counts, item id
 * lists, imports) go to the migration service of the type's unaware storage, and the context calls
 * to the unaware service.
 */
public class ConfigurationAwareMigrationMediatorService extends MediatorServiceDelegator {

    /**
     * @param unawareService the service of the type's unaware storage (also an
     *            IItemContextMediatorService)
     * @param awareService the configuration-aware service of the type
     * @param migrationService the migration view of the unaware storage
     */
    public ConfigurationAwareMigrationMediatorService(IMediatorService unawareService, IMediatorService awareService,
            IMigrationMediatorService migrationService) {
        // The cast runs at construction, so an unaware service that is not an
        // IItemContextMediatorService fails with ClassCastException here, not at the first context
        // call.
        super(awareService, migrationService, (IItemContextMediatorService) unawareService);
    }
}
