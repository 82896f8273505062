/*
 * Shows a review status banner in an editor's control area. The constructor keeps the ReviewLoader
 * and artifact URI and builds a local resource manager on top of the JFace global resources.
 * createPartControl passes the loaded review, the review's record for the artifact and that
 * manager to a ReviewStatusBanner. dispose frees the manager's resources and unloads the review,
 * and only then runs the superclass cleanup.
 */
package com.ibm.rdm.review.ui.editorCustomizations;

import com.ibm.rdm.review.ui.ReviewLoader;
import com.ibm.rdm.review.ui.editor.banner.ReviewStatusBanner;
import com.ibm.rdm.ui.gef.contexts.ControlContext;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A control context to create the Review Status Banner
 * 
 */
@SuppressWarnings("restriction")
public class ReviewArtifactBannerControlContext extends ControlContext {
	
	private ReviewLoader reviewLoader;
	private ResourceManager resourceManager;
	private URI artifactURI;

	public ReviewArtifactBannerControlContext(ReviewLoader reviewLoader,
			URI artifactURI) {
		this.reviewLoader = reviewLoader;
		this.artifactURI = artifactURI;
		// Images and colors the banner allocates through this manager are freed in dispose; the
		// manager itself falls back to the shared JFace resources.
		resourceManager = new LocalResourceManager(JFaceResources.getResources());
	}

	@Override
	public void init(Object input) {
		super.init(input);
	}

	@Override
	public void dispose() {
		resourceManager.dispose();
		// Unloading happens here, so the review stays loaded for as long as the banner context
		// lives.
		reviewLoader.unloadReview();
		super.dispose();
	}

	public Control createPartControl(Composite parent) {
		// The query is trimmed before the lookup, so a URI that carries review parameters still
		// finds the artifact under its plain URI.
		return new ReviewStatusBanner(parent, SWT.NONE, reviewLoader
				.getReview(), reviewLoader.getReviewArtifact(artifactURI
						.trimQuery().toString()),
				resourceManager);
	}		
}
