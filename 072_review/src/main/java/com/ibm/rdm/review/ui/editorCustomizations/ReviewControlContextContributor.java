/*
 * Contributes a single control context to the editor. Each call to contributeContexts builds a new
 * review banner context from the ReviewLoader and the editor's artifact URI, so each returned
 * context has its own resource manager.
 */
package com.ibm.rdm.review.ui.editorCustomizations;

import com.ibm.rdm.review.ui.ReviewLoader;
import com.ibm.rdm.ui.gef.contexts.ControlContext;
import com.ibm.rdm.ui.gef.contexts.IControlContextContributor;

import org.eclipse.emf.common.util.URI;

public class ReviewControlContextContributor implements
		IControlContextContributor {
	
	private ReviewLoader reviewLoader;
	private URI artifactURI;

	public ReviewControlContextContributor(ReviewLoader reviewLoader, URI artifactURI) {
		this.reviewLoader = reviewLoader;
		this.artifactURI = artifactURI;
	}

	public ControlContext[] contributeContexts() {
		return new ControlContext[]{new ReviewArtifactBannerControlContext(reviewLoader, artifactURI)};
	}

}
