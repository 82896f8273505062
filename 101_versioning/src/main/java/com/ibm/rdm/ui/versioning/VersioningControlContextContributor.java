package com.ibm.rdm.ui.versioning;

import com.ibm.rdm.ui.gef.contexts.ControlContext;
import com.ibm.rdm.ui.gef.contexts.IControlContextContributor;

/**
 * shared bw the VersioningEntryUpdater and VersionContext so the entry can
 * get the name of the item currently displayed in the historical view
 */
public class VersioningControlContextContributor implements  IControlContextContributor {

	/**
	 * Set only when contributeContexts runs; it stays null before that.
	 */
	private VersionContext verionContext;

	public VersionContext getVerionContext() {
		return verionContext;
	}

	/**
	 * Each call creates a new context and replaces the one the entry updater sees.
	 */
	public ControlContext[] contributeContexts() {
		return new ControlContext[] {
				verionContext = new VersionContext()
		};
	}
	
}
