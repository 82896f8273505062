package com.ibm.team.repository.servlet.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

/**
 * Finds the local configuration (stream, baseline, change set) a request names. A local
 * configuration is named by its id, the URI the configuration management gives it (public
 * repository URL + "cm/stream/", "cm/baseline/" or "cm/changeset/" + item id).
 */
public class LocalConfigurationResolver {

    private final IRepositoryItemService itemService;
    private final IServerQueryService queryService;

    public LocalConfigurationResolver(IRepositoryItemService itemService, IServerQueryService queryService) {
        this.itemService = itemService;
        this.queryService = queryService;
    }

    /**
     * @return the local configuration with the URI as id, or null when the URI is null or names no
     *         local configuration
     */
    public IConfiguration getLocalConfiguration(String configurationUri) throws TeamRepositoryException {
        // A null or empty URI gives null without running a query.
        if (configurationUri == null || configurationUri.length() == 0) {
            return null;
        }
        BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        // The URI is passed as a query argument and matched exactly against the configuration id.
        query.filter(model.id()._eq(query.newStringArg()));
        ConfigurationHandle handle;
        IItemQueryResult result = queryService.queryItems(query, new Object[] { configurationUri });
        // Only the first match is used. The result is closed in finally: on the empty return,
        // after reading the handle, and when reading fails.
        try {
            if (!result.hasNext()) {
                return null;
            }
            handle = (ConfigurationHandle) result.nextHandle();
        } finally {
            result.close();
        }
        // The complete item is fetched after the query result has been closed.
        return (IConfiguration) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
    }
}
