package com.ibm.team.repository.service.internal.db.metadata;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderFactoryService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;

/**
 * Makes the metadata provider of the repository component's model: the object-relational mapping
 * with the repository's own tables (item types, deleted items, current states) and mediators.
 */
public class RepositoryComponentMetadataProviderFactory extends AbstractService implements IComponentMetadataProviderFactoryService {

    /**
     * Each call makes a new provider, and the services are looked up at call time, so this factory
     * service must be active when it is called.
     */
    public IComponentMetadataProvider createProvider(String modelURI) {
        return new RepositoryComponentMetadataProvider(getService(IComponentMetadataProviderManagerService.class),
                getService(IMappingService.class), modelURI);
    }
}
