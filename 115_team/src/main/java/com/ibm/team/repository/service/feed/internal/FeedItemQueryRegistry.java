package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.feed.IFeedItemQuery;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The feed providers, from the extension point <code>com.ibm.team.repository.service.feedItemQueries</code> (id chosen
 * here; no schema exists in the parts): an element <code>feedItemQuery</code> with the attribute <code>id</code> (the
 * provider id a feed request names in its <code>provider</code> parameter; the provider of requests that name none is
 * registered with the id <code>{default}</code>) and one <code>extensionService</code> child that provides the
 * {@link IFeedItemQuery}. A later provider with an id replaces an earlier one.
 */
public class FeedItemQueryRegistry extends ExtensionRegistryReader<String> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "feedItemQueries"; //$NON-NLS-1$
    private static final String ELEMENT_QUERY = "feedItemQuery"; //$NON-NLS-1$
    private static final String ATTRIBUTE_ID = "id"; //$NON-NLS-1$
    private static final String ELEMENT_EXTENSION_SERVICE = "extensionService"; //$NON-NLS-1$

    public static final FeedItemQueryRegistry INSTANCE = new FeedItemQueryRegistry();

    private static final Log LOGGER = LogFactory.getLog(FeedItemQueryRegistry.class);

    private final Map<String, ExtensionServiceElementDescriptor<IFeedItemQuery>> queries =
        new ConcurrentHashMap<String, ExtensionServiceElementDescriptor<IFeedItemQuery>>();

    public FeedItemQueryRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    @Override
    protected String handleExtensionAdded(IConfigurationElement element) {
        if (!ELEMENT_QUERY.equals(element.getName())) {
            return null;
        }
        String providerId = element.getAttribute(ATTRIBUTE_ID);
        IConfigurationElement[] children = element.getChildren(ELEMENT_EXTENSION_SERVICE);
        if (providerId == null || children.length != 1) {
            LOGGER.error(NLS.bind("The feed provider of {0} needs the attribute {1} and one {2} element", //$NON-NLS-1$
                    element.getContributor().getName(), ATTRIBUTE_ID, ELEMENT_EXTENSION_SERVICE));
            return null;
        }
        queries.put(providerId, new ExtensionServiceElementDescriptor<IFeedItemQuery>(children[0], IFeedItemQuery.class));
        return providerId;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, String providerId) throws Exception {
        ExtensionServiceElementDescriptor<IFeedItemQuery> descriptor = queries.remove(providerId);
        if (descriptor != null) {
            synchronized (descriptor) {
                if (descriptor.isStarted()) {
                    descriptor.stop();
                }
            }
        }
    }

    /**
     * @return the feed provider with the id, or null if there is none (or it cannot be started)
     */
    public IFeedItemQuery getItemQuery(String providerId) {
        if (providerId == null) {
            return null;
        }
        ExtensionServiceElementDescriptor<IFeedItemQuery> descriptor = queries.get(providerId);
        if (descriptor == null) {
            return null;
        }
        try {
            synchronized (descriptor) {
                if (!descriptor.isStarted()) {
                    descriptor.start();
                }
            }
            return descriptor.getImplementation();
        } catch (TeamServiceRegistryException e) {
            LOGGER.error(NLS.bind("The feed provider {0} could not be started", providerId), e); //$NON-NLS-1$
            return null;
        }
    }
}
