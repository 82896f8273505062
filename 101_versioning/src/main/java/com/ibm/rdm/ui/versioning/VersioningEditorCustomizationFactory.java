/*
 * Builds the customizations for a versioned editor as one array of independent objects.
 */
package com.ibm.rdm.ui.versioning;

import com.ibm.rdm.ui.utils.IRDMEditorCustomizationFactory;

import org.eclipse.emf.common.util.URI;

public class VersioningEditorCustomizationFactory implements
		IRDMEditorCustomizationFactory {

	public Object[] createCustomizations(String propertyValue, URI editorURI) {
		// One fetcher is shared by the entry updater and the comment filter, so the revision
		// lookup runs at most once for both. The contributor is handed to the updater so it can
		// read the VersionContext that the contributor creates.
		VersionInfoFetcher infoFetcher = new VersionInfoFetcher(editorURI);
		VersioningControlContextContributor versioningControlContextContributor = new VersioningControlContextContributor();
		return new Object[]{versioningControlContextContributor,
				new VersioningEntryUpdater(infoFetcher, versioningControlContextContributor),
				new VersioningCommentFilter(infoFetcher),
				new VersioningLinkSectionCustomizer(),
				new VersioningHeaderActionContributor()};	
	}
}
