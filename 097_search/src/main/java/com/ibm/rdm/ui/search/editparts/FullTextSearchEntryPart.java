/*
 * Makes a full-text search row: only the figure differs from EntryPart. The inherited createFigure
 * still adds the type image to it.
 */
package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.EntryFigure;
import com.ibm.rdm.ui.search.figures.FullTextSearchEntryFigure;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ResourceManager;

/**
 * One row of the results of a full-text search.
 */
public class FullTextSearchEntryPart extends EntryPart {

	/**
	 * filteredLinks stay null, since this goes through EntryPart's four-argument constructor.
	 */
	public FullTextSearchEntryPart(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache,
			ArtifactControlListEvent.GroupBy groupBy) {
		super(entry, folderCache, tagCache, groupBy);
	}

	/**
	 * The row shows the search's own columns (with the relevance), not the list's column settings.
	 */
	@Override
	protected EntryFigure createEntryFigure(Entry model, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache,
			ArtifactControlListEvent.GroupBy groupBy, Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks,
			ResourceManager resourceManager) {
		// Neither the parent's column settings nor filteredLinks are read, so the row looks the
		// same whether it sits in a list or in a group.
		return new FullTextSearchEntryFigure(model, folderCache, tagCache, groupBy, resourceManager);
	}
}
