/*
 * Names the editor input for an artifact opened in a review. The URI, with its query removed, is
 * looked up in the review. Native content types get a formatted name that combines the artifact
 * name and the review name. Other types get just the artifact name, and a URI that is not part of
 * the review yields null.
 */
package com.ibm.rdm.review.ui.editorCustomizations;

import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewLoader;
import com.ibm.rdm.ui.utils.IEditorInputNameProvider;

import java.text.MessageFormat;

import org.eclipse.emf.common.util.URI;

public class ReviewEditorInputNameProvider implements IEditorInputNameProvider {
	private ReviewLoader reviewLoader;

	public ReviewEditorInputNameProvider(ReviewLoader reviewLoader) {
		this.reviewLoader = reviewLoader;
	}
	
	public String getName(URI uri) {
		ArtifactInfo reviewArtifact = reviewLoader.getReviewArtifact(uri.trimQuery().toString());
		if(reviewArtifact != null) {
			// A type counts as native when the registry's mime type for its content-type string is
			// in the non-foreign list.
			if(MimeTypeRegistry.ALL_NON_FOREIGN_MIMETYPES_LIST.contains(MimeTypeRegistry.findMimeTypeForMimeTypeString(reviewArtifact.getContentType()))) {
				return MessageFormat.format(Messages.ReviewEditorInputNameProvider_artifactNameReviewName, reviewArtifact.getName(), reviewLoader.getReview().getReviewInfo().getName());
			} else {
				return reviewArtifact.getName();
			}
		}
		
		return null;
	}
	
}
