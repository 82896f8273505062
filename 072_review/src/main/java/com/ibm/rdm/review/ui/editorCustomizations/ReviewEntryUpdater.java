/*
 * Replaces the name on a copied repository entry with the name the artifact has in the review, but
 * only when the entry's URL is one of the review's artifacts. Other entries are left unchanged.
 */
package com.ibm.rdm.review.ui.editorCustomizations;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.ui.ReviewLoader;
import com.ibm.rdm.ui.utils.IEntryUpdater;

public class ReviewEntryUpdater extends IEntryUpdater.AbstractEntryUpdater {

	private ReviewLoader reviewLoader;

	public ReviewEntryUpdater(ReviewLoader reviewLoader) {
		this.reviewLoader = reviewLoader;
	}

	protected void doUpdateEntry(Entry copiedEntry) {

		// The entry URL is looked up as is, without the query trimming that the other
		// customizations apply.
		ArtifactInfo baselineArtifact = reviewLoader.getReviewArtifact(copiedEntry.getUrl());
		
		if (baselineArtifact != null) {
			
			copiedEntry.setProperty(ResourceProperties.NAME,
					baselineArtifact.getName(), true);

		}


	}

}
