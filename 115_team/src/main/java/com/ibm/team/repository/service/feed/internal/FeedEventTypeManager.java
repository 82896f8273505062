package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.repository.common.feeds.IFeedEventType;
import com.ibm.team.repository.common.feeds.IFeedEventTypeManager;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The feed event types of the components, from the extension point
 * <code>com.ibm.team.repository.service.feedEventTypes</code> (id chosen here; no schema exists in the parts): an
 * element <code>eventType</code> with the attribute <code>categoryId</code> (the change event category) and the
 * optional attributes <code>verb</code> and <code>objectType</code> (how activity streams name the events).
 */
public class FeedEventTypeManager extends ExtensionRegistryReader<IFeedEventType> implements IFeedEventTypeManager {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "feedEventTypes"; //$NON-NLS-1$
    private static final String ELEMENT_EVENT_TYPE = "eventType"; //$NON-NLS-1$
    private static final String ATTRIBUTE_CATEGORY_ID = "categoryId"; //$NON-NLS-1$
    private static final String ATTRIBUTE_VERB = "verb"; //$NON-NLS-1$
    private static final String ATTRIBUTE_OBJECT_TYPE = "objectType"; //$NON-NLS-1$

    private static final Log LOGGER = LogFactory.getLog(FeedEventTypeManager.class);

    private static final class FeedEventType implements IFeedEventType {
        private final String categoryId;
        private final String verb;
        private final String objectType;

        FeedEventType(String categoryId, String verb, String objectType) {
            this.categoryId = categoryId;
            this.verb = verb;
            this.objectType = objectType;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public String getVerb() {
            return verb;
        }

        public String getObjectType() {
            return objectType;
        }
    }

    /**
     * Reads the event types registered now and follows the registry from then on.
     */
    public FeedEventTypeManager() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
        start();
    }

    @Override
    protected IFeedEventType handleExtensionAdded(IConfigurationElement element) {
        if (!ELEMENT_EVENT_TYPE.equals(element.getName())) {
            return null;
        }
        String categoryId = element.getAttribute(ATTRIBUTE_CATEGORY_ID);
        if (categoryId == null) {
            LOGGER.error(NLS.bind("The feed event type of {0} needs the attribute {1}", //$NON-NLS-1$
                    element.getContributor().getName(), ATTRIBUTE_CATEGORY_ID));
            return null;
        }
        return new FeedEventType(categoryId, element.getAttribute(ATTRIBUTE_VERB), element.getAttribute(ATTRIBUTE_OBJECT_TYPE));
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, IFeedEventType eventType) {
        // nothing is held beyond the descriptor list
    }

    public Collection<? extends IFeedEventType> getEventTypes() {
        return getDescriptors();
    }
}
