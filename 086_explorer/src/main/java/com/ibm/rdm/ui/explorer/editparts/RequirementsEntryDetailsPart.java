/*
 * Adapts the shared entry details part for the explorer: it builds a
 * RequirementsEntryDetailsFigure and turns off type display. The entry, both maps and the grouping
 * pass unchanged to EntryDetailsPart.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.explorer.figures.RequirementsEntryDetailsFigure;
import com.ibm.rdm.ui.search.editparts.EntryDetailsPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.EntryDetailsFigure;

import java.util.Map;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.ui.IEditorPart;

public class RequirementsEntryDetailsPart extends EntryDetailsPart {

	public RequirementsEntryDetailsPart(Entry entry,
			Map<String, FolderTag> queries2Tags,
			Map<String, Tag> queries2Types, ArtifactControlListEvent.GroupBy groupBy) {
		// Used where no editor is known; passes null as the editor.
		this(entry, queries2Tags, queries2Types, groupBy, null);
	}
	
	public RequirementsEntryDetailsPart(Entry entry,
			Map<String, FolderTag> queries2Tags,
			Map<String, Tag> queries2Types, ArtifactControlListEvent.GroupBy groupBy, IEditorPart editor) {
		super(entry, queries2Tags, queries2Types, groupBy, editor);
	}

	@Override
	protected EntryDetailsFigure createEntryDetailsFigure(Entry model,
			Map<String, FolderTag> queries2Tags,
			Map<String, Tag> queries2Types, ArtifactControlListEvent.GroupBy groupBy,
			ResourceManager resourceManager, IEditorPart editor) {
		return new RequirementsEntryDetailsFigure(model, queries2Tags,
				queries2Types, groupBy, resourceManager, editor);
	}
	
	/**
	 * Returning false turns off the base part's type display for these details.
	 */
	@Override
	protected boolean showTypes(){
		return false;
	}

}
