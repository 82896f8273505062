/*
 * Factory that supplies URL redirectors for a review, all backed by the single ReviewLoader passed
 * in.
 */
package com.ibm.rdm.review.ui;

import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.repository.client.utils.URLRedirectorFactory;
import com.ibm.rdm.review.ui.editorCustomizations.ReviewURLRedirector;

import java.net.URL;

public class ReviewURLRedirectorFactory implements URLRedirectorFactory {
private ReviewLoader baselineLoader;

	public ReviewURLRedirectorFactory(ReviewLoader loader) {
		baselineLoader = loader;
	}

	/**
	 * sourceURL is ignored; each call builds a new redirector sharing the same loader and thus its
	 * cached review.
	 */
	public URLRedirector create(URL sourceURL) {
		return new ReviewURLRedirector(baselineLoader);
	}

}
