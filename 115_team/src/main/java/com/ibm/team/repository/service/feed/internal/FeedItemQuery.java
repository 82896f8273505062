package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.feed.IFeedItemQuery;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The default feed provider (registered under the provider id <code>{default}</code>): the change events of the
 * repository, newest first, limited to the categories named by the request's <code>category</code> parameters (all
 * categories when there is none). The rendered documents are not cached: new events show at once.
 */
public class FeedItemQuery extends AbstractService implements IFeedItemQuery {

    private static final String PARAMETER_CATEGORY = "category"; //$NON-NLS-1$

    public String getCacheKey(Map<String, String[]> parameters) throws TeamRepositoryException {
        return null;
    }

    @SuppressWarnings("unchecked")
    public Response getItems(Map<String, String[]> parameters, Timestamp since, int maxResults) throws TeamRepositoryException {
        String[] categories = parameters.get(PARAMETER_CATEGORY);
        List<String> categoryList = categories == null ? null : Arrays.asList(categories);
        Collection<IChangeEvent> events = getService(IChangeEventService.class).findByQuery(categoryList, null, null, null, false, null,
                since, maxResults);
        return new Response(null, events, null, null);
    }
}
