/*
 * Gives a group in detail form an EntryGroupDetailsFigure, built from the given header and the
 * viewer's resource manager.
 */
package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.repository.client.query.model.EntryGroup;
import com.ibm.rdm.ui.figures.GroupFigure;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.EntryGroupDetailsFigure;

/**
 * A group of entries in an artifact list in detail form.
 */
public class EntryGroupDetailsPart extends EntryGroupPart {

	/**
	 * Goes through the two-argument group constructor, so icon and label providers are null.
	 */
	public EntryGroupDetailsPart(EntryGroup group, ArtifactControlListEvent.GroupBy groupBy) {
		super(group, groupBy);
	}

	@Override
	protected GroupFigure doCreateEntryGroupFigure(String header) {
		return new EntryGroupDetailsFigure(header, getViewer().getResourceManager());
	}
}
