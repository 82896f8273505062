/*
 * Makes the shared entry part draw each entry with a RequirementsEntryFigure. Constructor
 * arguments pass unchanged to EntryPart, and only the figure factory method is overridden.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.explorer.figures.RequirementsEntryFigure;
import com.ibm.rdm.ui.search.editparts.EntryPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.EntryFigure;

import java.util.Map;

import org.eclipse.jface.resource.ResourceManager;

public class RequirementsEntryPart extends EntryPart {
	public RequirementsEntryPart(Entry entry,
			Map<String, FolderTag> queries2Tags, Map<String, Tag> queries2Types,
			ArtifactControlListEvent.GroupBy groupBy) {
		super(entry, queries2Tags, queries2Types, groupBy);
	}

	/**
	 * The resource manager supplied by the base part is passed to the figure along with the maps
	 * and the grouping.
	 */
	@Override
	protected EntryFigure createEntryFigure(Entry model,
			Map<String, FolderTag> queries2Tags, Map<String, Tag> queries2Types,
			ArtifactControlListEvent.GroupBy groupBy, ResourceManager resourceManager) {
		return new RequirementsEntryFigure(model, queries2Tags, queries2Types, groupBy,
				resourceManager);
	}
}
