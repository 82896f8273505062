/*
 * Lazily loads one review, whose URI is derived from a review id and a resource URI, and indexes
 * its artifacts by query-free URI. When the workbench is running, the review is checked out from
 * ReviewModelManager as an edit model, and unloadReview checks it back in. Otherwise it is fetched
 * through ReviewServerUtil using the project set beforehand.
 */
package com.ibm.rdm.review.ui;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.review.ReviewModelManager;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.util.ReviewServerUtil;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.PlatformUI;

/**
 * Provides access to the ClientSideReview object refered to by the RRC URI The
 * ClientSideReview is obtained either from the local workspace (if the
 * workbench is running) or from the RRC server.
 */
public class ReviewLoader {

	private String reviewUri;
	private ClientSideReview review;
	private HashMap<String, ArtifactInfo> artifactsMap;
	private Project project;

	public ReviewLoader(String reviewId, String resourceURI) {
		reviewUri = computeReviewUri(reviewId, resourceURI);

	}

	/**
	 * Returns the URI of the Review Composite Resource
	 */

	private String computeReviewUri(String reviewId, String resourceURI) {
		URI uri = URI.createURI(resourceURI);
		return uri.trimQuery().trimSegments(2).appendSegment("reviews") //$NON-NLS-1$
				.appendSegment(reviewId).toString();
	}

	public ClientSideReview getReview() {
		// An IOException is only printed, so callers get null and the next call tries the load
		// again.
		if (review == null) {
			try {
				loadReview();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return review;
	}

	public ArtifactInfo getReviewArtifact(String uri) {
		return getArtifactsMap().get(uri);
	}

	public ArtifactInfo getReviewArtifact(URL url) {
		return getArtifactsMap().get(url.toString());
	}

	private HashMap<String, ArtifactInfo> getArtifactsMap() {
		if (artifactsMap == null) {
			ClientSideReview loaded = getReview();
			// With no review, an empty map is returned but not cached, so a later call can retry;
			// once built, the map is kept even after unloadReview.
			if (loaded == null) {
				return new HashMap<String, ArtifactInfo>();
			}
			artifactsMap = new HashMap<String, ArtifactInfo>();
			Iterator<ArtifactInfo> iter = loaded
					.getReviewInfo().getArtifacts().iterator();
			while (iter.hasNext()) {
				ArtifactInfo info = iter.next();
				String uri = info.getURI();
				URI realURI = URI.createURI(uri);
				// Keys drop the query, so lookups must pass a query-free URI or get null.
				artifactsMap.put(realURI.trimQuery().toString(), info);
			}
		}
		return artifactsMap;
	}

	private void loadReview() throws IOException {
		if (PlatformUI.isWorkbenchRunning()) {
			review = ReviewModelManager.getInstance().checkoutEditModel(
					reviewUri);
		} else {
			review = ReviewServerUtil.getReview(project, reviewUri);
		}
	}

	public void unloadReview() {
		if (PlatformUI.isWorkbenchRunning()) {
			ReviewModelManager.getInstance().checkinEditModel(reviewUri);
		}
		this.review = null;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public Project getProject() {
		return project;
	}
}
