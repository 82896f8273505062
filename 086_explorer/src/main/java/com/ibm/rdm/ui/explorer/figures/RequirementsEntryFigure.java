/*
 * Row figure for a requirement entry in a list. It turns off the generic type column and adds two
 * custom columns, requirement type and managed requirement, each only when showColumn reports it
 * visible and each built from entry properties. The static builders are shared with
 * RequirementsEntryDetailsFigure, which calls the managed-requirement builder with a different
 * height offset.
 */
package com.ibm.rdm.ui.explorer.figures;

import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.draw2d.text.FlowAdapter;
import com.ibm.rdm.draw2d.text.FlowPage;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.RequirementProperties;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.search.figures.ActionFigure;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.AttributeGroupsHelper;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;

public class RequirementsEntryFigure extends com.ibm.rdm.ui.search.figures.EntryFigure {
	/**
	 * The link colour is obtained through the ResourceManager each time a link is built, so the
	 * manager handles its disposal.
	 */
	private static final RGB MANAGED_REQUIREMENT_LINK_COLOR = new RGB(49, 106, 197);

	public RequirementsEntryFigure(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagsCache,
			ArtifactControlListEvent.GroupBy groupBy, ResourceManager rManager) {
		super(entry, folderCache, tagsCache, groupBy, rManager);
	}

	public RequirementsEntryFigure(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagsCache, ArtifactControlListEvent.GroupBy groupBy, ResourceManager rManager, Map<ColumnIdentifier, String> attributeDescriptors, Map<ColumnIdentifier, DashboardColumn> calmDesctiptors, Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks, Control control, Color hyperlinkColor, AttributeGroupsHelper attributeGroupsHelper, Map<ColumnIdentifier, String> baseColumnIdentifiers) {
		super(entry, folderCache, tagsCache, groupBy, rManager, attributeDescriptors, calmDesctiptors, filteredLinks, control, hyperlinkColor, attributeGroupsHelper, baseColumnIdentifiers);
	}

	@Override
	protected boolean showType() {
		return false;
	}
	
	@Override
	protected Map<String, IFigure> getCustomColumns() {
		// Columns are added to the base class's map, so its entries are kept unless they share a
		// key with the ones added here.
		Map<String, IFigure> customFigs = super.getCustomColumns();
		boolean showType = showColumn(new ColumnIdentifier(ArtifactControlListEvent.SortBy.requirementType.getFieldName(), ArtifactControlListEvent.SortBy.requirementType
				.getFieldType())); 
		// The managed column is identified by the fixed id "managedRequirement" with STRING type,
		// and the same string is used as the map key below.
		boolean showManaged = showColumn(new ColumnIdentifier("managedRequirement", AttributeType.STRING)); //$NON-NLS-1$

		if (showType) {
			IFigure figForReqType = getFigureForRequirementType(entry);
			// The stored figure is null when the entry has no requirement-type property.
			customFigs.put(ArtifactControlListEvent.SortBy.requirementType.getFieldName(), figForReqType);
		}
		if( showManaged ) { 
			// An offset of 0 leaves the link's natural height unchanged in the list row.
			IFigure figForManagedReq = getFigureForManagedRequirement(entry, resourceManager, 0);
			customFigs.put("managedRequirement", figForManagedReq); //$NON-NLS-1$
		}
		return customFigs;
	}

	/**
	 * Returns null when the entry has no tag property. With a tag but no link property, it returns
	 * a plain flow page of the tag text. With both, it returns a FlowPage wrapping a FlowAdapter
	 * that holds a clickable ActionFigure showing the tag text and opening the link.
	 */
	static IFigure getFigureForManagedRequirement(Entry entry, ResourceManager rManager, int flowAdapterOffset) {
		String reqProTagPropData = entry.getProperty(RequirementProperties.REQPROTAG_PROPERTY);
		if (reqProTagPropData != null) {
			// Final so the anonymous Action below can capture it.
			final String linkToReqProPropData = entry.getProperty(RequirementProperties.LINKTOREQPRO_PROPERTY);
			if( linkToReqProPropData == null ) {
				return createFlowPage(reqProTagPropData);
			} else {
				FlowPage fPage = new FlowPage();
				FlowAdapter fAdapter = new FlowAdapter() {
					@Override
					public Dimension getPreferredSize(int width, int h) {
						Dimension preferredSize = super.getPreferredSize(width, h);
						// The height shrinks only when it exceeds the offset, so it never drops to
						// zero or below. For example, height 18 with offset 2 gives 16, while
						// height 2 with offset 2 stays 2.
						if( preferredSize.height > flowAdapterOffset )
							preferredSize.height -= flowAdapterOffset;
						return preferredSize;
					}
				};
				fAdapter.setLayoutManager(new FlowLayout(true));
				ActionFigure aFigure = new ActionFigure(new Action() {
					@Override
					public void run() {
						// The link property text is parsed as an EMF URI and opened through
						// EditorInputHelper without naming an editor id.
						EditorInputHelper.openEditor(URI.createURI(linkToReqProPropData));
					}
				}, reqProTagPropData, rManager.createColor(MANAGED_REQUIREMENT_LINK_COLOR));
				// Left alignment keeps the link text flush with the cell's start.
				aFigure.setLabelAlignment(PositionConstants.LEFT);
				aFigure.setToolTip(new Label(ExplorerMessages.ManagedRequirementTooltip));
				fAdapter.add(aFigure);
				fPage.add(fAdapter);
				return fPage;
			}
		}
		return null;
	}

	/**
	 * Returns a flow page holding the requirement-type text, or null when the entry has no such
	 * property.
	 */
	static IFigure getFigureForRequirementType(Entry entry) {
		String reqTypePropData = entry.getProperty(RequirementProperties.REQTYPE_PROPERTY);
		if (reqTypePropData != null) {
			return createFlowPage(reqTypePropData);
		}
		return null;
	}
}
