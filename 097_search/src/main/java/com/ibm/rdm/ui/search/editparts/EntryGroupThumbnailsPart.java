package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.repository.client.query.model.EntryGroup;
import com.ibm.rdm.ui.figures.GroupFigure;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.EntryThumbnailsGroupFigure;

import org.eclipse.swt.widgets.Control;

/**
 * A group of entries in an artifact list in thumbnail form; the thumbnails wrap to the width of
 * the given control.
 */
public class EntryGroupThumbnailsPart extends EntryGroupPart {

	/**
	 * The control whose width the thumbnails wrap to. It is handed unchanged to the group figure.
	 */
	private Control control;

	public EntryGroupThumbnailsPart(EntryGroup group, ArtifactControlListEvent.GroupBy groupBy, Control control) {
		super(group, groupBy);
		this.control = control;
	}

	@Override
	protected GroupFigure doCreateEntryGroupFigure(String header) {
		return new EntryThumbnailsGroupFigure(header, control, getViewer().getResourceManager());
	}
}
