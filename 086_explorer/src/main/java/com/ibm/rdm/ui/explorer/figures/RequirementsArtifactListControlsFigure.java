/*
 * Requirement list controls that match the base controls figure, except that type controls are
 * turned off and the customize and reporting options are read from the edit part.
 */
package com.ibm.rdm.ui.explorer.figures;

import com.ibm.rdm.ui.search.editparts.ArtifactListControlsPart;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;

import org.eclipse.jface.resource.ResourceManager;

public class RequirementsArtifactListControlsFigure extends ArtifactListControlsFigure {

	public RequirementsArtifactListControlsFigure(ArtifactControlListEvent.SortBy sortBy, ArtifactControlListEvent.GroupBy groupBy,
			ArtifactControlListEvent.DisplayMode display, ResourceManager rManager,
			ArtifactListControlsPart gefEditPart) {
		// The edit part is queried while building the super call, so it must not be null.
		super(sortBy, groupBy, display, rManager, gefEditPart, gefEditPart.showCustomizeOptions(), gefEditPart.showReportingControl());
	}

	@Override
	protected boolean createTypeControls() {
		return false;
	}

}
