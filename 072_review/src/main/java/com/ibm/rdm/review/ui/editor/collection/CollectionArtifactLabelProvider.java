/*
 * Serves as the label provider for the artifact table of a collection review; it adds nothing to
 * the ManageReviewArtifactLabelProvider it extends.
 */
package com.ibm.rdm.review.ui.editor.collection;

import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.editor.ManageReviewArtifactLabelProvider;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Table;

public class CollectionArtifactLabelProvider extends ManageReviewArtifactLabelProvider {

	public CollectionArtifactLabelProvider(ClientSideReview review, Table table, ResourceManager resourceManager) {
		super(review, table, resourceManager);
	}
	
}
