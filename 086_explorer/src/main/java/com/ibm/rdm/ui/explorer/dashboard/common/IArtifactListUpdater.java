package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.repository.client.query.model.Entry;

import java.util.List;

public interface IArtifactListUpdater {
	
	/**
	 * @param entries - List of entries to update.
	 */
	public boolean acceptEntryList(List<Entry> entries);
	
	/**
	 * @param entry - entry to update
	 */
	public boolean acceptEntry(Entry entry);
	
	/**
	 * Base adapter that accepts nothing; subclasses override only the calls they handle.
	 */
	public abstract class DEFAULT implements IArtifactListUpdater{

		/* (non-Javadoc)
		 * @see com.ibm.rdm.ui.explorer.dashboard.common.IArtifactListUpdater#acceptEntryList(java.util.List)
		 */
		public boolean acceptEntryList(List<Entry> entries) {
			return false;
		}

		/* (non-Javadoc)
		 * @see com.ibm.rdm.ui.explorer.dashboard.common.IArtifactListUpdater#acceptEntry(com.ibm.rdm.repository.client.query.model.Entry)
		 */
		public boolean acceptEntry(Entry entry) {
			return false;
		}
	}

}
