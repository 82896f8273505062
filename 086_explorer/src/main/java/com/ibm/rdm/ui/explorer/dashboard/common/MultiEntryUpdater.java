/*
 * Passes one entry to every registered updater, in the order they were added, and reports whether
 * any of them accepted it.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.repository.client.query.model.Entry;

import java.util.ArrayList;
import java.util.List;

public class MultiEntryUpdater extends IArtifactListUpdater.DEFAULT {
	List<IArtifactListUpdater> entryUpdaters = new ArrayList<IArtifactListUpdater>();
	public MultiEntryUpdater(){
		// do nothing
	}
	
	public void addEntryUpdater(IArtifactListUpdater updater){
		entryUpdaters.add(updater);
	}
	
	public boolean acceptEntry(Entry entry){
		boolean result = false;
		for (IArtifactListUpdater updater : entryUpdaters){
			// The call comes first so that later updaters still run after one has already returned
			// true.
			result = updater.acceptEntry(entry) || result;
		}
		return result;
	}
}
