/*
 * Details panel for a requirement entry that hides the type information and adds one custom
 * property, the managed requirement. Its value is built by the shared static builder in
 * RequirementsEntryFigure. The names array and values array match by index, so both hold exactly
 * one element.
 */
package com.ibm.rdm.ui.explorer.figures;

import com.ibm.rdm.draw2d.text.FlowPage;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.AttributeGroupsHelper;
import com.ibm.rdm.ui.search.figures.EntryDetailsFigure;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.text.FlowAdapter;
import org.eclipse.draw2d.text.FlowFigure;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;

public class RequirementsEntryDetailsFigure extends EntryDetailsFigure {

	public RequirementsEntryDetailsFigure(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagsCache, AttributeGroupsHelper helper, ArtifactControlListEvent.GroupBy groupBy, ResourceManager rManager, IEditorPart editorPart, Map<ColumnIdentifier, String> attributeDescriptors, List<String> calmAttributes, Control control, Map<CalmLinkUtil.CalmFilter, List<ClientLink>> linksCache, Color hyperlinkColor) {
		super(entry, folderCache, tagsCache, helper, groupBy, rManager, editorPart, attributeDescriptors, calmAttributes, control, linksCache, hyperlinkColor);
	}

	@Override
	protected boolean showTypes() {
		return false;
	}
	
	@Override
	protected String[] getCustomPropertyNames() {
		// This single name matches the single value returned by getCustomPropertyValues.
		return new String[] { ExplorerMessages.ManagedRequirementLabel };
	}

	@Override
	protected FlowFigure[] getCustomPropertyValues() {
		// An offset of 2 trims two pixels from the linked variant's preferred height when it is
		// taller than 2, whereas the list row passes 0.
		IFigure figForManagedReq = RequirementsEntryFigure.getFigureForManagedRequirement(entry, resourceManager, 2);
		if (figForManagedReq == null) {
			// With no tag property, this returns a one-element array whose only element is null,
			// so the names and values arrays still match in length.
			return new FlowFigure[1];
		} else if (figForManagedReq instanceof FlowPage && figForManagedReq.getChildren().get(0) instanceof FlowFigure) {
			return new FlowFigure[] { (FlowFigure) figForManagedReq.getChildren().get(0) };
		} else {
			// Any other figure is wrapped in a draw2d FlowAdapter with a horizontal FlowLayout so
			// it can take part in text flow.
			FlowAdapter fAdapter = new FlowAdapter();
			FlowLayout manager = new FlowLayout(true);
			fAdapter.setLayoutManager(manager);
			fAdapter.add(figForManagedReq);
			return new FlowFigure[] { fAdapter };
		}
	}
}
