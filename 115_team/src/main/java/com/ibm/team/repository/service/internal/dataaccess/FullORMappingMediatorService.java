package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;

/**
 * Serves an item class mapped in full to the tables of its table map: every write keeps the item's
 * rows in those tables (saved, updated and deleted with the item). The items are read as the
 * document mediators read them, from the stored item states, so this service keeps those as well.
 */
public class FullORMappingMediatorService extends QueryableDocumentMediatorService {

    public FullORMappingMediatorService(ItemTableMap map, MediatorDependencies dependencies) throws InternalRepositoryException {
        // The superclass gets the shared generic mediator service, so items of this class can be
        // fetched together with items of other types. The item class is taken from the map.
        super(dependencies, dependencies.getComponentMetadataProviderManagerService().getGenericMediatorService(), map,
                map.getItemClass());
    }
}
