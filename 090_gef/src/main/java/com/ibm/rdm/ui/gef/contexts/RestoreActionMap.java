package com.ibm.rdm.ui.gef.contexts;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.action.IAction;

/**
 * An action map that takes global action handlers away again: every id it holds maps to no
 * action, so installing it clears those handlers on the action bars.
 */
class RestoreActionMap extends ActionMap {

	public RestoreActionMap() {
		super();
	}

	/**
	 * Clears every id that the given overrides installed.
	 */
	public RestoreActionMap(UpdateActionMap overrides) {
		Iterator<Map.Entry<String, IAction>> iter = overrides.entryIterator();
		while (iter.hasNext()) {
			// Only the ids are taken; each one maps to no action, which clears that handler when
			// installed.
			clear(iter.next().getKey());
		}
	}

	/**
	 * Marks the given id to be cleared.
	 */
	public void clear(String id) {
		// The id is kept with a null action rather than removed, so it still counts as an id to
		// clear.
		getMap().put(id, null);
	}
}
