/*
 * Thumbnail edit part for requirements entries that passes its entry and grouping to the
 * superclass and only overrides showTypes.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.search.editparts.EntryThumbnailPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;

public class RequirementsEntryThumbnailPart extends EntryThumbnailPart{

	/**
	 * @param entry
	 * @param groupBy
	 */
	public RequirementsEntryThumbnailPart(Entry entry, ArtifactControlListEvent.GroupBy groupBy) {
		super(entry, groupBy);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.search.editparts.EntryThumbnailPart#showTypes()
	 */
	protected boolean showTypes() {
		// Always false, so types are not shown on these thumbnails.
		return false;
	}

}
