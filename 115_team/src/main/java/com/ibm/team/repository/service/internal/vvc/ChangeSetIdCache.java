/*
 * Maps the id attribute of a change set to the handle of the one change set that has it, by
 * running an item query through the server query service given to the constructor. Each lookup
 * builds a one-parameter query, binds the id to it and reads at most two rows to tell a unique hit
 * from an ambiguous one.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;

// Given the "external" id of a change set, return its item handle
public class ChangeSetIdCache extends AbstractChangeSetHelperCache<String, ChangeSetHandle, IServerQueryService> {

    private static final String CACHE_NAME = "ChangeSetIdCache"; //$NON-NLS-1$

    public ChangeSetIdCache(ICounterService counterService, IServerQueryService queryService, String summaryGroupName) {
        // Uses the shared change set size limit, noOfChangeSetsToCache, and counts under the given
        // summary group.
        super(counterService, queryService, true, noOfChangeSetsToCache, false, summaryGroupName);
    }

    /**
     * The id must match exactly one change set; an unknown id throws {@link ItemNotFoundException}, so
     * no value is cached for it.
     */
    @Override
    protected ChangeSetHandle computeValueForKey(String id, IServerQueryService queryService) throws TeamRepositoryException {
        // The guard skips building the message string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(getCacheName() + " computeValueForKey: " + id); //$NON-NLS-1$
        }
        // ROOT is the query model of change sets; its id() attribute is the external id used as
        // the key.
        BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        // The single string placeholder is bound to the key by the parameter array in the next
        // call.
        query.filter(model.id()._eq(query.newStringArg()));
        IItemQueryResult queryResult = queryService.queryItems(query, new String[] { id });
        try {
            if (!queryResult.hasNext()) {
                throw new ItemNotFoundException("ChangeSet not found: " + id); //$NON-NLS-1$
            }
            // A query over the change set model yields change set handles, so the cast holds for
            // the first row.
            ChangeSetHandle result = (ChangeSetHandle) queryResult.nextHandle();
            // A second row means the id is ambiguous; throwing keeps either handle from being
            // returned.
            if (queryResult.hasNext()) {
                throw new TeamRepositoryException("Too many change sets found for " + id); //$NON-NLS-1$
            }
            return result;
        } finally {
            // Runs on every path, including both throws, so the result is always closed.
            queryResult.close();
        }
    }

    @Override
    public String getCacheName() {
        return CACHE_NAME;
    }
}
