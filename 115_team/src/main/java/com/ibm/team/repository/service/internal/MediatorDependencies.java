package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

/**
 * What the mediators need from the server: the database provider, the rewriter of table and
 * column names in their queries, the time service and, while URL mappings are active, the JPI
 * mapping service.
 */
public class MediatorDependencies {

    private final IComponentMetadataProviderManagerService componentMetadataProviderManagerService;
    private final IDbProvider dbProvider;
    private final RepositoryQueryRewriter queryRewriter;
    private final ITimeService timeService;
    /**
     * This can be set at any time after construction. Volatile makes the latest value visible to
     * other threads.
     */
    private volatile IJPIMappingService jpiMappingService;

    public MediatorDependencies(IComponentMetadataProviderManagerService componentMetadataProviderManagerService, IDbProvider dbProvider,
            RepositoryQueryRewriter queryRewriter, ITimeService timeService) {
        this.componentMetadataProviderManagerService = componentMetadataProviderManagerService;
        this.dbProvider = dbProvider;
        this.queryRewriter = queryRewriter;
        this.timeService = timeService;
    }

    /**
     * Dependencies that are not tied to the component metadata providers, such as those of a
     * separate set of tables.
     */
    public MediatorDependencies(IDbProvider dbProvider, RepositoryQueryRewriter queryRewriter, ITimeService timeService) {
        // Has no metadata provider manager service: getComponentMetadataProviderManagerService
        // returns null for these.
        this(null, dbProvider, queryRewriter, timeService);
    }

    public IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
        return componentMetadataProviderManagerService;
    }

    public IDbProvider getDbProvider() {
        return dbProvider;
    }

    public RepositoryQueryRewriter getQueryRewriter() {
        return queryRewriter;
    }

    public ITimeService getTimeService() {
        return timeService;
    }

    /**
     * Returns the JPI mapping service while URL mappings are active, else null.
     */
    public IJPIMappingService getJPIMappingService() {
        return jpiMappingService;
    }

    public void setJPIMappingService(IJPIMappingService jpiMappingService) {
        this.jpiMappingService = jpiMappingService;
    }

    /**
     * Tells whether URL mappings are active and some mapping exists.
     */
    public boolean hasJPIMappings() throws InternalRepositoryException {
        // Read once, so a concurrent set to null between the check and the call cannot cause a
        // NullPointerException.
        IJPIMappingService service = jpiMappingService;
        if (service == null) {
            return false;
        }
        try {
            return service.hasMappings();
        } catch (InternalRepositoryException e) {
            // This exception passes on as it is; only other TeamRepositoryExceptions get wrapped,
            // so callers see one exception type.
            throw e;
        } catch (TeamRepositoryException e) {
            throw new InternalRepositoryException(e);
        }
    }
}
