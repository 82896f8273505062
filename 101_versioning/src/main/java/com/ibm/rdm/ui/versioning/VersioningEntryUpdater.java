/*
 * Overwrites a copied entry's last-modified-by, last-modified date and name with the displayed
 * version's values. The first two come from the shared VersionInfoFetcher, and the name comes from
 * the VersionContext made by the shared contributor.
 */
package com.ibm.rdm.ui.versioning;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.ui.utils.IEntryUpdater;

import java.util.Date;

public class VersioningEntryUpdater extends IEntryUpdater.AbstractEntryUpdater {
	
	private VersionInfoFetcher infoFetcher;
	private VersioningControlContextContributor versioningControlContextContributor;

	public VersioningEntryUpdater(VersionInfoFetcher infoFetcher, VersioningControlContextContributor versioningControlContextContributor) {
		this.infoFetcher = infoFetcher;
		this.versioningControlContextContributor = versioningControlContextContributor;
	}
	
	@Override
	protected void doUpdateEntry(Entry copiedEntry) {
		String lastModifiedBy = infoFetcher.getLastModifiedBy();
		// Each property is set only when a value is known, so an unmatched revision or a
		// non-Element input leaves the copy's existing value in place.
		if (lastModifiedBy != null) {
			copiedEntry.setProperty(ResourceProperties.LAST_MODIFIED_BY,
					ResourceProperties.LAST_MODIFIED_BY.parseValue(null, lastModifiedBy),
					true);
		}

		Date lastModifiedDate = infoFetcher.getLastModifiedDate();
		if (lastModifiedDate != null) {
			copiedEntry.setProperty(ResourceProperties.LAST_MODIFIED,
					lastModifiedDate, true);
		}
		
		// Null until the contributor has created its context, in which case the name is left
		// untouched.
		VersionContext versionContext = versioningControlContextContributor.getVerionContext();
		if (versionContext != null) {
			String elementName = versionContext.getElementName();
			if (elementName != null) {
				copiedEntry.setProperty(ResourceProperties.NAME, elementName, true);
			}
		}
	}
	
}
