/*
 * Builds the thumbnail figure of one entry from the entry and the viewer's resource manager, then
 * sets the entry's type image on it when one resolves.
 */
package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.EntryThumbnailFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Image;

/**
 * One entry of an artifact list in thumbnail form.
 */
public class EntryThumbnailPart extends EntryEditPart {

	protected ArtifactControlListEvent.GroupBy groupBy;

	public EntryThumbnailPart(Entry entry, ArtifactControlListEvent.GroupBy groupBy) {
		super(entry);
		this.groupBy = groupBy;
	}

	@Override
	protected IFigure createFigure() {
		EntryThumbnailFigure figure = new EntryThumbnailFigure(getModel(), getViewer().getResourceManager());
		// createTypeImage returns null when types are hidden or no descriptor is found. In that
		// case the figure keeps no thumbnail image.
		Image image = createTypeImage();
		if (image != null) {
			figure.setThumbnailImage(image);
		}
		return figure;
	}
}
