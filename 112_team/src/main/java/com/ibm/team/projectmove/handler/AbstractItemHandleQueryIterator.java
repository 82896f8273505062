package com.ibm.team.projectmove.handler;

import com.ibm.team.projectmove.internal.handler.RepositoryIterator;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the given item types in order, one query per type, and hands the handles the queries
 * yield to {@link #processNextItemHandle()}. Public types are queried as a whole (as far as the
 * user may read them), protected types only in the contexts of the moved project areas;
 * application managed and internal types yield nothing unless a subclass queries them.
 */
public abstract class AbstractItemHandleQueryIterator<T> implements RepositoryIterator<T> {

    /**
     * The field of a protected type's query model that is matched against the moved project areas'
     * ids.
     */
    private static final String CONTEXT_ID = "contextId"; //$NON-NLS-1$

    protected final IServerQueryService queryService;
    protected final List<IItemType> itemTypes;
    protected final List<IItemHandle> projectAreasToMove;
    protected IItemQueryResult queryResult;
    protected IItemType currentItemType;
    /**
     * Index of the next type to query. It only grows, so each type is queried at most once per
     * iterator.
     */
    private int numberOfItemTypesProcessed;

    protected AbstractItemHandleQueryIterator(IServerQueryService queryService, List<IItemType> itemTypes, List<IItemHandle> projectAreasToMove) {
        this.queryService = queryService;
        this.itemTypes = itemTypes;
        this.projectAreasToMove = projectAreasToMove;
    }

    /**
     * Takes the next handle of the current query (moving on to the next type whose query has
     * one) into the iterator's buffer.
     */
    protected void refreshItemsToMove() throws TeamRepositoryException {
        // The current query is used up first; only then are the following types queried. When no
        // type yields a handle, processNextItemHandle is not called.
        if (hasMoreItemsInCurrentType() || processNextItemType()) {
            processNextItemHandle();
        }
    }

    /**
     * Queries the following types until one yields a handle.
     * 
     * @return whether one did
     */
    protected boolean processNextItemType() throws TeamRepositoryException {
        // A type that yields nothing is passed over within this call, so one call may run several
        // queries. Once all types are used, this keeps returning false.
        while (numberOfItemTypesProcessed < itemTypes.size()) {
            currentItemType = itemTypes.get(numberOfItemTypesProcessed);
            numberOfItemTypesProcessed++;
            // Cleared before fetching, so a type that queries nothing is not taken to have the
            // previous type's remaining results.
            queryResult = null;
            fetchItemsForType(currentItemType);
            if (hasMoreItemsInCurrentType()) {
                return true;
            }
        }
        return false;
    }

    protected boolean hasMoreItemsInCurrentType() throws TeamRepositoryException {
        return queryResult != null && queryResult.hasNext();
    }

    protected void fetchItemsForType(IItemType itemType) throws TeamRepositoryException {
        // Kinds are checked in this order and only the first that applies is queried. A type of
        // none of these kinds yields nothing.
        if (itemType.isPublic()) {
            fetchItemsForPublicType(itemType);
        } else if (itemType.isProtected()) {
            fetchItemsForProtectedType(itemType);
        } else if (itemType.isApplicationManaged()) {
            fetchItemsForApplicationManagedType(itemType);
        } else if (itemType.isInternal()) {
            fetchItemsForInternalType(itemType);
        }
    }

    protected void fetchItemsForPublicType(IItemType itemType) throws TeamRepositoryException {
        queryResult = queryService.queryItemsInContext(createAllItemsOfTypeQuery(itemType), IServerQueryService.EMPTY_PARAMETERS, new UUID[0]);
    }

    /**
     * The items whose context is one of the moved project areas.
     */
    protected void fetchItemsForProtectedType(IItemType itemType) throws TeamRepositoryException {
        IDynamicItemQueryModel queryModel = itemType.getQueryModel();
        IUUIDField contextIdField = (IUUIDField) queryModel.getField(CONTEXT_ID);
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        // One id per moved project area, so with no areas the in-predicate gets an empty array.
        List<UUID> contextIds = new ArrayList<UUID>(projectAreasToMove.size());
        for (IItemHandle projectArea : projectAreasToMove) {
            contextIds.add(projectArea.getItemId());
        }
        IPredicate predicate = contextIdField._in(contextIds.toArray(new UUID[contextIds.size()]));
        query.filter(predicate);
        queryResult = queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
    }

    protected void fetchItemsForApplicationManagedType(IItemType itemType) throws TeamRepositoryException {
        // none by default
    }

    protected void fetchItemsForInternalType(IItemType itemType) throws TeamRepositoryException {
        // none by default
    }

    protected IItemQuery createAllItemsOfTypeQuery(IItemType itemType) {
        return IItemQuery.FACTORY.newInstance(itemType.getQueryModel());
    }

    /**
     * Takes the next handle of {@link #queryResult}.
     */
    protected abstract void processNextItemHandle() throws TeamRepositoryException;
}
