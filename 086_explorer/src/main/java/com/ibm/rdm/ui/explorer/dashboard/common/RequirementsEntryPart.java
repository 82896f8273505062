/*
 * Requirements variant of the list entry edit part. createEntryFigure looks at the parent part.
 * Under an ArtifactListEditPart or an EntryGroupPart, it builds a RequirementsEntryFigure with
 * that parent's attribute, CALM and base column descriptors, then applies the parent's column
 * order and custom offsets. Under any other parent, it builds a plain figure without column data.
 * The fields and their accessors hold the same kinds of column data on this part.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.explorer.figures.RequirementsEntryFigure;
import com.ibm.rdm.ui.search.editparts.ArtifactListEditPart;
import com.ibm.rdm.ui.search.editparts.EntryGroupPart;
import com.ibm.rdm.ui.search.editparts.EntryPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.EntryFigure;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ResourceManager;

public class RequirementsEntryPart extends EntryPart {

	/**
	 * Set and read only through the accessors below; createEntryFigure takes its column data from
	 * the parent instead.
	 */
	int[] customOffsets;
	Map<ColumnIdentifier, Integer> columnsOrder;
	Map<ColumnIdentifier, String> attributeDescriptors;
	Map<ColumnIdentifier, DashboardColumn> calmDescriptors;
	
	
	/**
	 * @param entry
	 */
	public RequirementsEntryPart(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache, ArtifactControlListEvent.GroupBy groupBy, Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks) {
        // Column data is not passed in here; it is read from the parent when the figure is
        // created.
        super(entry, folderCache, tagCache, groupBy, filteredLinks);
    }
	
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.search.editparts.EntryPart#createEntryFigure(com.ibm.rdm.repository.client.query.model.Entry, java.util.Map, java.util.Map, com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy, java.util.Map, org.eclipse.jface.resource.ResourceManager)
	 */
	@Override
	protected EntryFigure createEntryFigure(Entry model, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache,
			ArtifactControlListEvent.GroupBy groupBy, Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks, ResourceManager resourceManager) {
		RequirementsEntryFigure figure = null;
		
		// The two parent branches differ only in the cast, since both parent types offer the same
		// column getters.
		if (getParent() instanceof ArtifactListEditPart)
		{
			figure = new RequirementsEntryFigure(model, folderCache, tagCache, groupBy, resourceManager, 
					((ArtifactListEditPart)getParent()).getAttributeDescriptors(),
					((ArtifactListEditPart)getParent()).getCalmDescriptors(),
	                filteredLinks,
	                getViewer().getControl(), 
	                getHyperlinkColor(),
	                attributeGroupsHelper,
	                ((ArtifactListEditPart)getParent()).getBaseColumnDescriptors());
			
			// Order and offsets come from the same parent as the descriptors, so entries under one
			// parent share its column layout.
			figure.reorderColumns(((ArtifactListEditPart)getParent()).getColumnsOrder());
			figure.setCustomOffsets(((ArtifactListEditPart)getParent()).getCustomOffsets());
			
		}
		else if (getParent() instanceof EntryGroupPart)
		{
			figure = new RequirementsEntryFigure(model, folderCache, tagCache, groupBy, resourceManager, 
					((EntryGroupPart)getParent()).getAttributeDescriptors(),
					((EntryGroupPart)getParent()).getCalmDescriptors(),
	                filteredLinks,
	                getViewer().getControl(), 
	                getHyperlinkColor(),
	                attributeGroupsHelper,
	                ((EntryGroupPart)getParent()).getBaseColumnDescriptors());
			
			figure.reorderColumns(((EntryGroupPart)getParent()).getColumnsOrder());
			figure.setCustomOffsets(((EntryGroupPart)getParent()).getCustomOffsets());
		}
		else
			figure = new RequirementsEntryFigure(model, folderCache, tagCache, groupBy, resourceManager);
		
		return figure;
	}

	/**
	 * The accessors store and return the given reference as is, without copying it.
	 */
	public int[] getCustomOffsets() {
		return customOffsets;
	}

	public void setCustomOffsets(int[] customOffsets) {
		this.customOffsets = customOffsets;
	}

	public Map<ColumnIdentifier, Integer> getColumnsOrder() {
		return columnsOrder;
	}

	public void setColumnsOrder(Map<ColumnIdentifier, Integer> columnsOrder) {
		this.columnsOrder = columnsOrder;
	}

	public Map<ColumnIdentifier, String> getAttributeDescriptors() {
		return attributeDescriptors;
	}
	
	public void setAttributeDescriptors(Map<ColumnIdentifier, String> attributeDescriptors) {
		this.attributeDescriptors = attributeDescriptors;
	}

	public Map<ColumnIdentifier, DashboardColumn> getCalmDescriptors() {
		return calmDescriptors;
	}

	public void setCalmDescriptors(Map<ColumnIdentifier, DashboardColumn> calmDescriptors) {
		this.calmDescriptors = calmDescriptors;
	}
	
	
}
