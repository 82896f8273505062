/*
 * A baseline artifact-list controls figure whose only change is answering false to
 * createTypeControls; the sort, group and display settings, the resources and the edit part pass
 * unchanged to the parent.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;

public class BaselineRequirementListControlsFigure extends BaselineArtifactListControlsFigure {

	public BaselineRequirementListControlsFigure(ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groupBy, ArtifactControlListEvent.DisplayMode displayMode, ResourceManager manager, GraphicalEditPart editPart) {
		super(sortBy, groupBy, displayMode, manager, editPart);
	}

	@Override
	protected boolean createTypeControls() {
		return false;
	}
	
	
}
