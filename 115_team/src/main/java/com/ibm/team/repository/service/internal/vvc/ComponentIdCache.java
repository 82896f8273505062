/*
 * Maps the id attribute of a component to the handle of the one component that has it, using an
 * item query run through the server query service given to the constructor. A lookup binds the key
 * to a one-parameter query and reads at most two rows, enough to tell a unique match from none or
 * several.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ComponentHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseComponentQueryModel;

// Given the "external" id of a component, return its item handle
public class ComponentIdCache extends AbstractComponentHelperCache<String, ComponentHandle, IServerQueryService> {

    private static final String CACHE_NAME = "ComponentIdCache"; //$NON-NLS-1$

    public ComponentIdCache(ICounterService counterService, IServerQueryService queryService, String summaryGroupName) {
        // Uses the shared component size limit, noOfComponentsToCache, and counts under the given
        // summary group.
        super(counterService, queryService, true, noOfComponentsToCache, false, summaryGroupName);
    }

    /**
     * The id must match exactly one component; an unknown id throws {@link ItemNotFoundException}, so
     * no value is cached for it.
     */
    @Override
    protected ComponentHandle computeValueForKey(String id, IServerQueryService queryService) throws TeamRepositoryException {
        // The guard skips building the message string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(getCacheName() + " computeValueForKey: " + id); //$NON-NLS-1$
        }
        // ROOT is the query model of components; its id() attribute is the external id used as the
        // key.
        BaseComponentQueryModel.ComponentQueryModel model = BaseComponentQueryModel.ComponentQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        // The one string placeholder takes the key from the parameter array passed next.
        query.filter(model.id()._eq(query.newStringArg()));
        IItemQueryResult queryResult = queryService.queryItems(query, new String[] { id });
        try {
            if (!queryResult.hasNext()) {
                throw new ItemNotFoundException("Component not found: " + id); //$NON-NLS-1$
            }
            // An item query over the component model returns component handles, so the cast holds.
            ComponentHandle result = (ComponentHandle) queryResult.nextHandle();
            // A second row makes the id ambiguous, so neither handle is returned.
            if (queryResult.hasNext()) {
                throw new TeamRepositoryException("Too many components found for " + id); //$NON-NLS-1$
            }
            return result;
        } finally {
            // Closes the result on every path, including both throws.
            queryResult.close();
        }
    }

    @Override
    public String getCacheName() {
        return CACHE_NAME;
    }
}
