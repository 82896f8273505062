/*
 * Controls figure for a baseline's artifact list. It hands the sort, grouping and display settings
 * and the edit part straight to ArtifactListControlsFigure with the final flag set to true. It
 * overrides the highlight button list to return an empty array, so the figure gets no highlight
 * buttons.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;

public class BaselineArtifactListControlsFigure extends
		ArtifactListControlsFigure {

	public BaselineArtifactListControlsFigure(ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groupBy,
			ArtifactControlListEvent.DisplayMode displayMode, ResourceManager manager,
			GraphicalEditPart editPart) {
		super(sortBy, groupBy, displayMode, manager, editPart, true);
	}

	@Override
	protected HighlightButtonInfo[] getHighlightButtonInfos() {
		// highlighting is not supported for baselines
		return new HighlightButtonInfo[0];
	}
}
