/*
 * Accepts an entry only when its resource URL equals the URL given at construction.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.repository.client.query.model.Entry;

public abstract class EntryByUrlUpdater extends IArtifactListUpdater.DEFAULT {

	private String url;

	public EntryByUrlUpdater(String url) {
		super();
		this.url = url;
	}

	public boolean acceptEntry(Entry anEntry) {
		if(!anEntry.getResourceUrl().equals(url)) {
			return false;
		}
		
		// Only entries with a matching URL reach the subclass check.
		return doAcceptEntry(anEntry);
	}

	protected abstract boolean doAcceptEntry(Entry anEntry);
	
}
