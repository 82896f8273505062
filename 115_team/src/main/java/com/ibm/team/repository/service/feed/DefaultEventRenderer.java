package com.ibm.team.repository.service.feed;

import com.ibm.team.repository.common.IChangeEvent;

/**
 * The renderer of change events whose component registers none: the entry the feed factory made from the event (its
 * title, description, author, link, category and extensions) is the rendered entry.
 */
public class DefaultEventRenderer implements IChangeEventRenderer {

	/**
	 * The class holds no state, so this one shared instance serves every event.
	 */
	public static final DefaultEventRenderer INSTANCE = new DefaultEventRenderer();

	/**
	 * Protected so subclasses can extend the pass-through behaviour, while other callers use
	 * INSTANCE.
	 */
	protected DefaultEventRenderer() {
	}

	/**
	 * Returns the factory-made entry unchanged, so an event is left out only if that entry is
	 * null.
	 */
	public IFeedEntry renderFeedEntry(IFeedFactory feedFactory, IFeedEntry feedEntry, IChangeEvent event) {
		return feedEntry;
	}
}
