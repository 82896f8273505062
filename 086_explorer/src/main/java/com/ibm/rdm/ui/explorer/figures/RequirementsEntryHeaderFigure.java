/*
 * Adapts the search entry header to requirement lists: the type column is hidden, and a single
 * extra column is added whose heading is the managed-requirement label, built with the inherited
 * createFlowPage.
 */
package com.ibm.rdm.ui.explorer.figures;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.ArtifactListControlsFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.resource.ResourceManager;

public class RequirementsEntryHeaderFigure extends com.ibm.rdm.ui.search.figures.EntryHeaderFigure {

	public RequirementsEntryHeaderFigure(ArtifactControlListEvent.GroupBy groupBy,
			ArtifactListControlsFigure controlsFig, ResourceManager rManager) {
		super(groupBy, controlsFig, rManager);
	}

	protected boolean showType() {
		return false;
	}
	
	protected IFigure[] getCustomColumns() {
		return new IFigure[] { createFlowPage(ExplorerMessages.ManagedRequirementLabel) };
	}
}
