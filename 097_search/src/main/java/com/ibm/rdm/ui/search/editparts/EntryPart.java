/*
 * Builds the figure of one table row. createFigure asks createEntryFigure for an EntryFigure and
 * sets the type image when one resolves. The six-argument createEntryFigure reads five column
 * settings from the parent part, either the list part or an EntryGroupPart. It builds the row with
 * them, reorders its columns and applies custom offsets. With any other parent it falls back to
 * the plain row. Subclasses override the six-argument overload to replace this column logic.
 */
package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.EntryFigure;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;

/**
 * One row of an artifact list in table form. The row's columns follow the column settings of the
 * list part or group part the row is in.
 */
public class EntryPart extends EntryEditPart {

	protected Map<String, FolderTag> folderCache;
	protected Map<String, Tag> tagCache;
	protected ArtifactControlListEvent.GroupBy groupBy;
	/**
	 * Null when built through the four-argument constructor; only the column-aware row receives
	 * these links.
	 */
	protected Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks;

	public EntryPart(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache,
			ArtifactControlListEvent.GroupBy groupBy) {
		// No lifecycle links are passed, so filteredLinks stays null.
		this(entry, folderCache, tagCache, groupBy, null);
	}

	public EntryPart(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache,
			ArtifactControlListEvent.GroupBy groupBy, Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks) {
		super(entry);
		this.folderCache = folderCache;
		this.tagCache = tagCache;
		this.groupBy = groupBy;
		this.filteredLinks = filteredLinks;
	}

	@Override
	protected IFigure createFigure() {
		// The parent must already be set when the figure is first built; otherwise
		// createEntryFigure matches neither branch and returns the plain row.
		EntryFigure figure = createEntryFigure(getModel(), folderCache, tagCache, groupBy, filteredLinks,
				getViewer().getResourceManager());
		Image image = createTypeImage();
		if (image != null) {
			figure.setTypeImage(image);
		}
		return figure;
	}

	/**
	 * Builds the row with the columns of the enclosing list or group part; outside of them, the
	 * plain row.
	 */
	protected EntryFigure createEntryFigure(Entry model, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache,
			ArtifactControlListEvent.GroupBy groupBy, Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks,
			ResourceManager resourceManager) {
		Map<ColumnIdentifier, String> attributeDescriptors;
		Map<ColumnIdentifier, DashboardColumn> calmDescriptors;
		Map<ColumnIdentifier, String> baseColumnDescriptors;
		Map<ColumnIdentifier, Integer> columnsOrder;
		int[] customOffsets;
		// The list part is tested before the group part. Both expose the same five getters, so the
		// branches differ only in where the settings come from. Any of the five may be null and is
		// passed on as it is.
		if (getParent() instanceof ArtifactListEditPart) {
			ArtifactListEditPart list = (ArtifactListEditPart) getParent();
			attributeDescriptors = list.getAttributeDescriptors();
			calmDescriptors = list.getCalmDescriptors();
			baseColumnDescriptors = list.getBaseColumnDescriptors();
			columnsOrder = list.getColumnsOrder();
			customOffsets = list.getCustomOffsets();
		} else if (getParent() instanceof EntryGroupPart) {
			EntryGroupPart group = (EntryGroupPart) getParent();
			attributeDescriptors = group.getAttributeDescriptors();
			calmDescriptors = group.getCalmDescriptors();
			baseColumnDescriptors = group.getBaseColumnDescriptors();
			columnsOrder = group.getColumnsOrder();
			customOffsets = group.getCustomOffsets();
		} else {
			// With no list or group parent, filteredLinks are dropped and the row is built without
			// column settings.
			return createEntryFigure(model, folderCache, tagCache, groupBy, resourceManager);
		}
		EntryFigure figure = new EntryFigure(model, folderCache, tagCache, groupBy, resourceManager,
				attributeDescriptors, calmDescriptors, filteredLinks, getViewer().getControl(), getHyperlinkColor(),
				attributeGroupsHelper, baseColumnDescriptors);
		// Order and offsets are applied after construction, taken from the same parent that gave
		// the descriptors.
		figure.reorderColumns(columnsOrder);
		figure.setCustomOffsets(customOffsets);
		return figure;
	}

	/**
	 * The plain row: name, type, modifier and modification date.
	 */
	protected EntryFigure createEntryFigure(Entry model, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache,
			ArtifactControlListEvent.GroupBy groupBy, ResourceManager resourceManager) {
		// Still uses getHyperlinkColor, so a disabled entry's name is grey in the plain row too.
		return new EntryFigure(model, folderCache, tagCache, groupBy, resourceManager, getHyperlinkColor(), null);
	}
}
