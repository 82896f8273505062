package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactDetailsFigure;

import org.eclipse.draw2d.IFigure;

/**
 * The contents part of an artifact list in detail (thumbnail list) form.
 */
public class ArtifactDetailsEditPart extends ArtifactListEditPart {

	public ArtifactDetailsEditPart(ChildProvider<?> childProvider, ArtifactControlListEvent.GroupBy groupBy) {
		super(childProvider, groupBy);
	}

	@Override
	protected IFigure createFigure() {
		// The figure is built on the viewer's resource manager, so the part must belong to a
		// viewer before its figure is created.
		return new ArtifactDetailsFigure(groupBy, getViewer().getResourceManager());
	}
}
