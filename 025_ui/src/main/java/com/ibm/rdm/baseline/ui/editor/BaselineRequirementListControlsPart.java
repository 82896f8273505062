/*
 * Edit part for the controls above a baseline's requirement list. It hands the baseline model and
 * the chosen sort, group and display settings to the generic artifact-list controls part, and
 * makes its figure a BaselineRequirementListControlsFigure.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.ui.search.editparts.ArtifactListControlsPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;

public class BaselineRequirementListControlsPart extends ArtifactListControlsPart {

	public BaselineRequirementListControlsPart(BaselineModel baseline, GraphicalEditPart parent, IArtifactListControlFigureListener listener, ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groupBy, ArtifactControlListEvent.DisplayMode displayMode, ResourceManager manager) {
		super(baseline, parent, listener, sortBy, groupBy, displayMode, manager, true);
	}

	@Override
	protected ArtifactListControlsFigure createArtifactListControlsFigure(ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groupBy, ArtifactControlListEvent.DisplayMode displayMode, ResourceManager manager, ArtifactListControlsPart artifactListControlsPart) {
		// The part passed in becomes the new figure's edit part, together with the same sort,
		// group, display and resource settings.
		return new BaselineRequirementListControlsFigure(sortBy, groupBy, displayMode, manager, artifactListControlsPart);
	}
}
