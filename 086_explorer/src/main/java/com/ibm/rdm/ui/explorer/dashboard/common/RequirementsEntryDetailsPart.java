/*
 * Requirements variant of the entry details edit part. Its constructors pass everything to the
 * superclass. createEntryDetailsFigure returns a RequirementsEntryDetailsFigure built from its
 * arguments plus this part's attribute descriptors, column visibility, viewer control and filtered
 * links. showTypes is overridden to return false.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.explorer.figures.RequirementsEntryDetailsFigure;
import com.ibm.rdm.ui.search.editparts.EntryDetailsPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.AttributeGroupsHelper;
import com.ibm.rdm.ui.search.figures.EntryDetailsFigure;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.IEditorPart;

public class RequirementsEntryDetailsPart extends EntryDetailsPart{


	
	/**
	 * Convenience form for callers without an editor or column data: the editor part, attribute
	 * descriptors, column visibility and filtered links all go to the superclass as null.
	 */
	public RequirementsEntryDetailsPart(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache, ArtifactControlListEvent.GroupBy groupBy) {
		this(entry,folderCache,tagCache,groupBy, null, null, null, null);
	}
	
	/**
	 * @param entry
	 * @param folderCache
	 * @param tagCache
	 * @param groupBy
	 * @param editorPart
	 */
	public RequirementsEntryDetailsPart(
		Entry entry, 
		Map<String, FolderTag> folderCache, 
		Map<String, Tag> tagCache, 
		ArtifactControlListEvent.GroupBy groupBy, 
		IEditorPart editorPart,
		Map<ColumnIdentifier, String> attributeDescriptors,
		List<String> columnsVisibility,
		Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks) {
		super(entry, folderCache, tagCache, groupBy, editorPart, attributeDescriptors, columnsVisibility, filteredLinks);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.search.editparts.EntryDetailsPart#createEntryDetailsFigure(com.ibm.rdm.repository.client.query.model.Entry, java.util.Map, java.util.Map, com.ibm.rdm.ui.search.figures.AttributeGroupsHelper, com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy, org.eclipse.jface.resource.ResourceManager, org.eclipse.ui.IEditorPart)
	 */
	protected EntryDetailsFigure createEntryDetailsFigure(
			Entry model,
			Map<String, FolderTag> folderCache,
			Map<String, Tag> tagCache,
			AttributeGroupsHelper attributeGroupsHelper,
			ArtifactControlListEvent.GroupBy groupBy,
			ResourceManager resourceManager,
			IEditorPart editorPart,
			Color hyperlinkColor) {
		// Descriptors and visibility come from the part's getters rather than from parameters.
		// getViewer() is called here, so the part must already belong to a viewer when the figure
		// is created.
		return new
			RequirementsEntryDetailsFigure(
				model, 
				folderCache, 
				tagCache, 
				attributeGroupsHelper, 
				groupBy, 
				resourceManager, 
				editorPart,
				getAttributeDescriptors(),
				getColumnsVisibility(),
				getViewer().getControl(),
				filteredLinks,
				hyperlinkColor
			);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.search.editparts.EntryDetailsPart#showTypes()
	 */
	protected boolean showTypes() {
		// Always false, so this details part reports that types are not shown.
		return false;
	}
}
