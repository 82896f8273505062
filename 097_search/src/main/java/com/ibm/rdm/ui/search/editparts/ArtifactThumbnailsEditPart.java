package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactThumbnailsFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.widgets.Control;

/**
 * The contents part of an artifact list in thumbnail form; the thumbnails wrap to the width of the
 * given control.
 */
public class ArtifactThumbnailsEditPart extends ArtifactListEditPart {

	private Control control;

	public ArtifactThumbnailsEditPart(Results results, ArtifactControlListEvent.GroupBy groupBy, Control control) {
		// The results are wrapped, and the wrapper becomes this part's model.
		super(new ResultsChildProvider(results), groupBy);
		this.control = control;
	}

	@Override
	protected IFigure createFigure() {
		// The control is passed on to the figure as it is, without a null check.
		return new ArtifactThumbnailsFigure(groupBy, control, getViewer().getResourceManager());
	}
}
