/*
 * Thumbnail entry part that differs from EntryThumbnailPart only in returning false from
 * showTypes, so entry types are not shown.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.ui.search.editparts.EntryThumbnailPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;

public class RequirementsEntryThumbnailPart extends EntryThumbnailPart {

	public RequirementsEntryThumbnailPart(Entry entry, ArtifactControlListEvent.GroupBy groupBy) {
		super(entry, groupBy);
	}
	
	@Override
	protected boolean showTypes(){
		return false;
	}
}
