/*
 * Entry part in a collection's list that marks entries missing from the snapshot. The flag passed
 * at construction makes isDisabled return true. Once the base part has built the figure, the flag
 * also attaches a tooltip explaining that the item is not in the snapshot.
 */
package com.ibm.rdm.collection.ui.editparts;

import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil.CalmFilter;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.search.editparts.EntryPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;

/**
 * Entry part for the collection editor.
 */
public class CollectionEntryPart extends EntryPart {
	
	private boolean notInSnapshot;

	public CollectionEntryPart(Entry entry, Map<String, FolderTag> folderCache,
			Map<String, Tag> tagCache, ArtifactControlListEvent.GroupBy initialGroupBy,Map<CalmFilter, List<ClientLink>> filteredLinks,boolean notInSnapshot) {
		super(entry, folderCache, tagCache, initialGroupBy,filteredLinks);
		this.notInSnapshot = notInSnapshot;
	}

	@Override
	protected boolean isDisabled() {
		return notInSnapshot;
	}
	
	@Override
	protected IFigure createFigure() {
		IFigure figure = super.createFigure();
		// Only entries outside the snapshot get this tooltip; every other entry keeps the figure
		// exactly as the base part built it.
		if(notInSnapshot) {
			figure.setToolTip(new Label(CollectionUIMessages.SnapshotBar_ItemsNotInSnapshotTooltip));
		}
		return figure;
	}

}
