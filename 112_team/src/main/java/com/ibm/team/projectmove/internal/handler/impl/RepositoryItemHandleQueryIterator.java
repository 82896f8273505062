package com.ibm.team.projectmove.internal.handler.impl;

import com.ibm.team.projectmove.handler.ItemHandleQueryIterator;
import com.ibm.team.projectmove.internal.handler.ItemHandleDTO;
import com.ibm.team.projectmove.service.IProjectMoveHelperService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.List;

/**
 * The repository's own items to copy (licenses, license assignments, change events): types the
 * repository keeps for itself, which are not in project area contexts, are copied as a whole.
 */
public class RepositoryItemHandleQueryIterator<T extends ItemHandleDTO> extends ItemHandleQueryIterator<T> {

    public RepositoryItemHandleQueryIterator(IServerQueryService queryService, IProjectMoveHelperService projectMoveHelperService,
            List<IItemType> itemTypes, List<IItemHandle> projectAreasToMove) {
        super(queryService, projectMoveHelperService, itemTypes, projectAreasToMove);
    }

    @Override
    protected void fetchItemsForApplicationManagedType(IItemType itemType) throws TeamRepositoryException {
        // Application-managed types are fetched with the same all-items query and no parameters,
        // so projectAreasToMove does not narrow the result here.
        queryResult = queryService.queryItems(createAllItemsOfTypeQuery(itemType), IServerQueryService.EMPTY_PARAMETERS);
    }

    @Override
    protected void fetchItemsForInternalType(IItemType itemType) throws TeamRepositoryException {
        // Internal types get the same unscoped query; every item of the type is returned.
        queryResult = queryService.queryItems(createAllItemsOfTypeQuery(itemType), IServerQueryService.EMPTY_PARAMETERS);
    }
}
