/*
 * Specializes the shared artifact list controls so they draw with a
 * RequirementsArtifactListControlsFigure. Every constructor argument passes unchanged to
 * ArtifactListControlsPart. The only change is which figure the factory method returns.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.ui.explorer.figures.RequirementsArtifactListControlsFigure;
import com.ibm.rdm.ui.search.editparts.ArtifactListControlsPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;

public class RequirementsArtifactListControlsPart extends ArtifactListControlsPart {

	public RequirementsArtifactListControlsPart(Project project,
			GraphicalEditPart parent, IArtifactListControlFigureListener listener,
			ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groubBy,
			ArtifactControlListEvent.DisplayMode displayMode,
			ResourceManager manager) {
		super(project, parent, listener, sortBy, groubBy, displayMode, manager);
	}

	/**
	 * Factory hook overridden to supply the requirements figure. The sort, group and display mode
	 * settings, the resource manager and the owning controls part reach it unchanged.
	 */
	@Override
	protected ArtifactListControlsFigure createArtifactListControlsFigure(
			ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groubBy,
			ArtifactControlListEvent.DisplayMode displayMode,
			ResourceManager manager,
			ArtifactListControlsPart artifactListControlsPart) {
		return new RequirementsArtifactListControlsFigure(sortBy, groubBy, displayMode, manager, artifactListControlsPart);
	}
}
