/*
 * Exposes a JazzAdmins-only request that starts repository database creation through the internal
 * creation progress service, unless the database already exists and was fully created. It gathers
 * the creation, progress and server description services from the service registry and hands them
 * to the progress service.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.rdb.IDatabaseCreationService;
import com.ibm.team.repository.service.internal.rdb.IDatabaseStateService;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

/*
 * Service to initialize the repository database. Requires the JazzAdmins
 * permission. Returns true if the creation was started and false if a
 * database is already initialized and not partially created.
 */
public class DatabaseCreationRestService extends AbstractService implements
        IDatabaseCreationRestService {
    
    /**
     * Decision example: if the database exists and is not partially created, it returns false; if
     * it exists but is partially created, creation is started with the partial flag set to true;
     * if it does not exist, creation is started and the method returns true.
     */
    @Override
    public boolean postInitalizeDatabase() throws TeamRepositoryException {
        // The permission is asserted before any database state is read, so a caller without it
        // learns nothing about that state.
        getPermissionService().assertPermission("JazzAdmins"); //$NON-NLS-1$

        final boolean isDatabaseInitialized = isDatabaseInitalized();
        boolean isDatabasePartiallyCreated = getPersistentMappingService().isDatabasePartiallyCreated();

        if ((isDatabaseInitialized) && (!isDatabasePartiallyCreated)) {
            return false;
        }

        IDatabaseCreationService databaseCreationService = getCreationService();
        IInternalDatabaseCreationProgressService progressService = getInternalCreationProgressService();
        // The partial-creation flag is forwarded so the progress service receives the same state
        // that this decision used.
        progressService.start(databaseCreationService, getService(IServerDescriptionService.class), isDatabasePartiallyCreated);

        return true;
    }
    
    private IInternalDatabaseCreationProgressService getInternalCreationProgressService()
    {
      return getService(IInternalDatabaseCreationProgressService.class);
    }

    private IPermissionService getPermissionService() {
        return getService(IPermissionService.class);
    }

    private IDatabaseCreationService getCreationService() {
        return getService(IDatabaseCreationService.class);
    }


    private IPersistentMappingService getPersistentMappingService() {
        return getService(IPersistentMappingService.class);
    }

    private boolean isDatabaseInitalized() throws TeamRepositoryException
    {
      // Here "initialized" means only that the state service reports that the database exists.
      IDatabaseStateService dbs = getService(IDatabaseStateService.class);
      return dbs.databaseExists();
    }
}
