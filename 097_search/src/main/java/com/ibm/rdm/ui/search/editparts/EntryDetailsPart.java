/*
 * Builds the figure of one entry in detail form. The constructors store the caches, grouping,
 * editor, column settings and filtered links. createFigure then passes them to
 * createEntryDetailsFigure, together with the base class's attribute group helper, the viewer's
 * resource manager and the hyperlink colour. It sets the type image on the result when one
 * resolves. Subclasses can override createEntryDetailsFigure or the two getters to change what the
 * figure is built from.
 */
package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.AttributeGroupsHelper;
import com.ibm.rdm.ui.search.figures.EntryDetailsFigure;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;

/**
 * One entry of an artifact list in detail form: its image, its properties, attributes and links
 * and its tags.
 */
public class EntryDetailsPart extends EntryEditPart {

	/**
	 * The part only passes these caches to the figure; it never fills or reads them itself.
	 */
	protected Map<String, FolderTag> folderCache;
	protected Map<String, Tag> tagCache;
	protected ArtifactControlListEvent.GroupBy groupBy;
	protected IEditorPart editorPart;
	/**
	 * Read directly by createEntryDetailsFigure rather than taken as one of its parameters.
	 */
	protected Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks;
	private Map<ColumnIdentifier, String> attributeDescriptors;
	private List<String> columnsVisibility;

	/**
	 * @param attributeDescriptors the attributes to show, null for none
	 * @param filteredLinks the links found for the lifecycle (calm) filters, null for none
	 */
	public EntryDetailsPart(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache,
			ArtifactControlListEvent.GroupBy groupBy, IEditorPart editorPart,
			Map<ColumnIdentifier, String> attributeDescriptors,
			Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks) {
		// Passes null column visibility, which the other constructor documents as all columns.
		this(entry, folderCache, tagCache, groupBy, editorPart, attributeDescriptors, null, filteredLinks);
	}

	/**
	 * @param columnsVisibility the visible attribute columns in their order, null for all
	 */
	public EntryDetailsPart(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache,
			ArtifactControlListEvent.GroupBy groupBy, IEditorPart editorPart,
			Map<ColumnIdentifier, String> attributeDescriptors, List<String> columnsVisibility,
			Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks) {
		super(entry);
		this.folderCache = folderCache;
		this.tagCache = tagCache;
		this.groupBy = groupBy;
		this.editorPart = editorPart;
		this.attributeDescriptors = attributeDescriptors;
		this.columnsVisibility = columnsVisibility;
		this.filteredLinks = filteredLinks;
	}

	/**
	 * attributeGroupsHelper is read only here, so setAttributeGroupsHelper must be called before
	 * the figure is first built for it to take effect.
	 */
	@Override
	protected IFigure createFigure() {
		EntryDetailsFigure figure = createEntryDetailsFigure(getModel(), folderCache, tagCache, attributeGroupsHelper,
				groupBy, getViewer().getResourceManager(), editorPart, getHyperlinkColor());
		// A null image leaves the figure without a thumbnail. An image made here is destroyed
		// again in the base class's removeNotify.
		Image image = createTypeImage();
		if (image != null) {
			figure.setThumbnailImage(image);
		}
		return figure;
	}

	/**
	 * attributeDescriptors and columnsVisibility come from the getters, not from parameters, so an
	 * override of either getter changes the figure.
	 */
	protected EntryDetailsFigure createEntryDetailsFigure(Entry model, Map<String, FolderTag> folderCache,
			Map<String, Tag> tagCache, AttributeGroupsHelper attributeGroupsHelper,
			ArtifactControlListEvent.GroupBy groupBy, ResourceManager resourceManager, IEditorPart editorPart,
			Color hyperlinkColor) {
		return new EntryDetailsFigure(model, folderCache, tagCache, attributeGroupsHelper, groupBy, resourceManager,
				editorPart, getAttributeDescriptors(), getColumnsVisibility(), getViewer().getControl(), filteredLinks,
				hyperlinkColor);
	}

	public Map<ColumnIdentifier, String> getAttributeDescriptors() {
		return attributeDescriptors;
	}

	public List<String> getColumnsVisibility() {
		return columnsVisibility;
	}
}
