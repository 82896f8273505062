/*
 * Rewrites the name property on a copied entry to the matching baseline artifact's short name.
 * Entries not found in the baseline are left as they are.
 */
package com.ibm.rdm.baseline.ui.editorCustomizations;

import com.ibm.rdm.baseline.ui.BaselineLoader;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.ui.utils.IEntryUpdater;

public class BaselineEntryUpdater extends IEntryUpdater.AbstractEntryUpdater {

	private BaselineLoader baselineLoader;

	public BaselineEntryUpdater(BaselineLoader baselineLoader) {
		this.baselineLoader = baselineLoader;
	}

	@Override
	protected void doUpdateEntry(Entry copiedEntry) {
		// The copied entry's URL is the lookup key, and a miss skips the update.
		Entry baselineArtifact = baselineLoader.getBaselineArtifact(copiedEntry.getUrl());

		if (baselineArtifact != null) {
			// Fix up the name on the model to be the short name only
			copiedEntry.setProperty(ResourceProperties.NAME, baselineArtifact.getShortName(), true);
		}
	}
}
