package com.ibm.team.repository.common.feeds;

import java.util.Collection;

/**
 * Knows the feed event types of the components.
 */
public interface IFeedEventTypeManager {

	/**
	 * The wildcard type lets no caller add elements to the collection.
	 */
	Collection<? extends IFeedEventType> getEventTypes();
}
