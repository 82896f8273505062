/*
 * Shows one recently updated entry, handing the folder and tag caches to EntryPart with grouping
 * by last modifier and drawing it with a RentlyUpdatedEntryFigure. It installs no edit policies.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.explorer.userdashboard.figures.RentlyUpdatedEntryFigure;
import com.ibm.rdm.ui.search.editparts.EntryPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.EntryFigure;

import java.util.Map;

import org.eclipse.jface.resource.ResourceManager;

public class RecentlyUpdatedEntryEditPart extends EntryPart{

	public RecentlyUpdatedEntryEditPart(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache) {
		super(entry, folderCache, tagCache, ArtifactControlListEvent.GroupBy.lastModifiedBy);
	}

	@Override
	protected EntryFigure createEntryFigure(Entry model, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache,
						ArtifactControlListEvent.GroupBy groupBy, ResourceManager resourceManager) {

		// Builds the figure from getModel() and the viewer's resource manager instead of the
		// passed model and manager, and the groupBy argument is not used.
		ResourceManager manager = getViewer().getResourceManager();
		return new RentlyUpdatedEntryFigure(getModel(), folderCache, tagCache, manager);
	}

	@Override
	protected void createEditPolicies() {
		
	}
}
