/*
 * Shows saved filters in the filter pane. It creates an ActionableSavedFilterPart for each
 * SavedFilter model and returns its viewer typed as the page's saved-filter viewer, starting from
 * an empty map.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.ui.explorer.editparts.ActionableSavedFilterPart;
import com.ibm.rdm.ui.explorer.editparts.SavedFilterListPart;
import com.ibm.rdm.ui.explorer.model.SavedFilter;

import java.util.HashMap;

import org.eclipse.gef.EditPart;

public class FilterBySavedFilterPart extends SavedFilterListPart {

	public FilterBySavedFilterPart() {
		super(new HashMap<>());
	}
	
	@Override
	protected EditPart createChild(Object model)
	{
		return new ActionableSavedFilterPart((SavedFilter)model);
	}
	
	@Override
	protected void refreshChildren()
	{
		updateChildren();
	}
	
	@Override
	public AbstractArtifactsPage.FilterSavedFilterViewer getViewer()
	{
		return (AbstractArtifactsPage.FilterSavedFilterViewer)super.getViewer();
	}

}
