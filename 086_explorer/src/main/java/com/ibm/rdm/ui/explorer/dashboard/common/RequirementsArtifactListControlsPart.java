/*
 * Requirements variant of the artifact list controls edit part. It fixes two constructor options
 * of its superclass and overrides the factory method for its controls figure. The figure it builds
 * is a RequirementsArtifactListControlsFigure that receives the initial sort, group and display
 * settings, the resource manager and this part.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.ui.explorer.figures.RequirementsArtifactListControlsFigure;
import com.ibm.rdm.ui.search.editparts.ArtifactListControlsPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;

/**
 * override of ArtifactListControlsPart
 *
 */
public class RequirementsArtifactListControlsPart extends ArtifactListControlsPart {
	
	/**
	 * @param project
	 * @param controlsParentPart
	 * @param artifactListControlFigureListener
	 * @param initialSortBy
	 * @param initialGroupBy
	 * @param displayMode
	 * @param resourceManager
	 */
	public RequirementsArtifactListControlsPart(Project project,
			GraphicalEditPart controlsParentPart,
			IArtifactListControlFigureListener artifactListControlFigureListener,
			ArtifactControlListEvent.SortBy initialSortBy, ArtifactControlListEvent.GroupBy initialGroupBy,
			ArtifactControlListEvent.DisplayMode displayMode, ResourceManager resourceManager) {
		// The last two superclass arguments are always true here, so callers of this constructor
		// cannot change them.
		super(project, controlsParentPart, artifactListControlFigureListener, initialSortBy, initialGroupBy,
				displayMode, resourceManager, true, true);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.search.editparts.ArtifactListControlsPart#createArtifactListControlsFigure(com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.SortBy, com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy, com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.DisplayMode, org.eclipse.jface.resource.ResourceManager, com.ibm.rdm.ui.search.editparts.ArtifactListControlsPart)
	 */
	protected ArtifactListControlsFigure createArtifactListControlsFigure(
			ArtifactControlListEvent.SortBy initialSortBy, ArtifactControlListEvent.GroupBy initialGroupBy,
			ArtifactControlListEvent.DisplayMode displayMode,
			ResourceManager resourceManager,
			ArtifactListControlsPart artifactListControlsPart) {
		// Every argument is passed through unchanged; only the class of the returned figure is
		// chosen here.
		return new RequirementsArtifactListControlsFigure(initialSortBy,
				initialGroupBy, displayMode, resourceManager,
				artifactListControlsPart);
	}

}
