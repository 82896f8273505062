package com.ibm.rdm.ui.gef.contexts;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.IAction;

/**
 * An action map that installs actions during update time.
 * Actions already installed under the same id are kept.
 */
class UpdateActionMap extends ActionMap {
	public UpdateActionMap() {
		super();
	}
	
	public UpdateActionMap(UpdateActionMap updates) {
		// Copies the entries; the action objects themselves are shared with the source map.
		getMap().putAll(updates.getMap());
	}
	
	/**
	 * Install the action.
	 * Ignore if already installed.
	 */
	public IAction update(IAction action) {
		// The action must not be null, and its getId() is used as the key.
		Assert.isNotNull(action);
		return update(action.getId(), action);
	}
	
	/**
	 * Install to the given action id.
	 * Has no effect if the action id is already installed.
	 * @param id the action id to use
	 * @param action the actual action
	 * @return the value previously mapped to the id, or null
	 */
	public IAction update(String id, IAction action) {
		// The first registration wins; later updates under the same id leave the existing action
		// in place.
		if (!getMap().containsKey(id))
			return getMap().put(id, action);
		return null;
	}

}
