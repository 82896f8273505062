/*
 * Builds the full set of review-mode customizations for one editor. A single ReviewLoader is
 * created from the property value and the editor URI, and it is shared by every customization that
 * takes it. The title decorator is a shared singleton, the header customization comes from its
 * factory method, and the ClassNameContextFilter is given the VersionContext class name.
 */
package com.ibm.rdm.review.ui.editorCustomizations;

import com.ibm.rdm.review.ui.ReviewLoader;
import com.ibm.rdm.review.ui.ReviewURLRedirectorFactory;
import com.ibm.rdm.ui.gef.contexts.ClassNameContextFilter;
import com.ibm.rdm.ui.utils.IRDMEditorCustomizationFactory;
import com.ibm.rdm.ui.versioning.VersionContext;

import org.eclipse.emf.common.util.URI;

public class ReviewEditorCustomizationFactory implements IRDMEditorCustomizationFactory {
	
	public Object[] createCustomizations(String propertyValue, URI editorURI) {
		// Each call creates a new loader, so each editor works against its own loaded review. The
		// banner context's dispose unloads it.
		ReviewLoader reviewLoader = new ReviewLoader(propertyValue, editorURI.toString());

		return new Object[]{ReviewTitleImageDecorator.INSTANCE,
				 new ReviewEditorInputNameProvider(reviewLoader),
				 ReviewHeaderCustomization.create(),
				 new ClassNameContextFilter(new String[]{VersionContext.class.getName()}),
				 new ReviewControlContextContributor(reviewLoader, editorURI),
				 new ReviewURLRedirectorFactory(reviewLoader),
				 new ReviewFetchPropertiesHelper(reviewLoader),
				 new ReviewEntryUpdater(reviewLoader),
				 new ReviewCommentDecorator(reviewLoader),
				 new ReviewCommentByReviewFilter(reviewLoader),
				 new ReviewCommentFilter(reviewLoader),
				 new ReviewCommentGroupDefaulter(reviewLoader),
				 new ReviewURIHelper()};
	}

}
