package com.ibm.team.repository.service.feed;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Renders the change events of a component (its owner namespace) as feed entries.
 */
public interface IChangeEventRenderer {

	/**
	 * @param feedFactory
	 *            creates the texts, links and persons of the entry
	 * @param feedEntry
	 *            the entry the feed factory made from the event
	 * @param event
	 *            the change event
	 * @return the rendered entry, or null to leave the event out of the feed
	 */
	IFeedEntry renderFeedEntry(IFeedFactory feedFactory, IFeedEntry feedEntry, IChangeEvent event)
			throws TeamRepositoryException;
}
