package com.ibm.rdm.review.ui.editor;

/**
 * Defines the listener interface for classes that provide controls
 * for displaying review data
 *
 */
public interface ReviewModelListener {

	/**
	 * Called when the review (or containee) has changed.
	 * @param feature
	 */
	void notifyReviewChanged(Object feature);
}
