/*
 * Edit part for the controls above a baseline's artifact list. The constructor passes the baseline
 * model, parent part, listener and view settings to ArtifactListControlsPart with the final flag
 * fixed to true. The superclass calls the overridden factory method to build its figure, which is
 * always a BaselineArtifactListControlsFigure and so carries no highlight buttons.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.ui.search.editparts.ArtifactListControlsPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;

public class BaselineArtifactListControlsPart extends
		ArtifactListControlsPart {

	public BaselineArtifactListControlsPart(BaselineModel baseline,
			GraphicalEditPart parent,
			IArtifactListControlFigureListener listener, ArtifactControlListEvent.SortBy sortBy,
			ArtifactControlListEvent.GroupBy groupBy, ArtifactControlListEvent.DisplayMode displayMode,
			ResourceManager manager) {
		super(baseline, parent, listener, sortBy, groupBy, displayMode, manager, true);
	}

	@Override
	protected ArtifactListControlsFigure createArtifactListControlsFigure(ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groupBy,
			ArtifactControlListEvent.DisplayMode displayMode, ResourceManager manager, ArtifactListControlsPart artifactListControlsPart) {
		// The part itself is passed as the figure's GraphicalEditPart, which compiles only because
		// ArtifactListControlsPart is one.
		return new BaselineArtifactListControlsFigure(sortBy, groupBy, displayMode, manager, artifactListControlsPart);
	}
}
