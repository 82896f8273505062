/*
 * Holds the dashboard filter map and shows it through exactly one child list part, stacked in a
 * toolbar layout. getModelChildren yields a single element, the container's own map, so every
 * method that reads child 0 relies on children having been created. On refresh, entries are copied
 * into the container's map and handed down. Then the remembered selection is mapped to the new
 * child parts and pushed to the viewer.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.model.DashboardFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.viewers.StructuredSelection;

/* Container for dashboard filter list
 *  
 */

public class DashboardFilterListContainerPart extends AbstractGraphicalEditPart {
	
	/**
	 * Shared with the child list part after refresh, which keeps a reference to this same map.
	 */
	protected HashMap <String,DashboardFilter> dashboardFilterMap = new HashMap <String,DashboardFilter>();

	@Override
	protected EditPart createChild(Object model) {
		return new DashboardFilterListPart((HashMap<String, DashboardFilter>)model);
	}

	/**
	 * Always one model child, the map itself, so createChild builds exactly one
	 * DashboardFilterListPart.
	 */
	protected List getModelChildren() {
		ArrayList<HashMap <String,DashboardFilter> > maps = new ArrayList<HashMap <String,DashboardFilter>> ();
		maps.add(dashboardFilterMap);
		return maps;
	}

	protected IFigure createFigure() {
		Figure figure = new Figure();
		ToolbarLayout toolbarLayout = new ToolbarLayout(false);
		toolbarLayout.setObserveVisibility(true);
		toolbarLayout.setStretchMinorAxis(false);
		figure.setLayoutManager(toolbarLayout);
		MarginBorder border = new MarginBorder(0, 0, 0, 0);
		figure.setBorder(border);
		figure.setBackgroundColor(AbstractArtifactsPage.FILTER_BACKGROUND);
		return figure;
	}

	@Override
	protected void createEditPolicies() {
		// none at this time
	}
	
	public void refresh(Map<String,DashboardFilter> filtersMap) {
		DashboardFilterListPart filtersListPart = (DashboardFilterListPart)this.getChildren().get(0);
		// Copies the entries rather than keeping the caller's map, so later changes by the caller
		// do not show up here.
		dashboardFilterMap.clear();
		dashboardFilterMap.putAll(filtersMap);
		filtersListPart.refresh(dashboardFilterMap);
		// Runs after the list part refresh, so the new child parts exist to be matched.
		refreshSelection();
	}
	
	public void refreshSelection() {
		DashboardFilterListPart listPart = (DashboardFilterListPart) (this.getChildren().get(0));
		ArrayList<DashboardFilter> selectedFilters = new ArrayList<DashboardFilter>();
		selectedFilters.addAll(listPart.selectedFilters);
		ArrayList<DashboardFilterPart> parts = new ArrayList<DashboardFilterPart>();
		// Matches models to current parts by equals. Filters that are gone after a refresh are
		// dropped silently instead of producing null entries.
		for (DashboardFilter selectedFilter : selectedFilters) {
			DashboardFilterPart part = listPart.getPartFor(selectedFilter);
			if (part != null) {
				parts.add(part);
			}
		}
		// Replaces the viewer's selection; an empty list clears it.
		this.getViewer().updateSelection(new StructuredSelection(parts));

	}
	
	public void setSelectedDashboardFilters(List<DashboardFilter> selectedFilters) {
		DashboardFilterListPart DashboardFiltersListPart = (DashboardFilterListPart)this.getChildren().get(0);
		DashboardFiltersListPart.setSelectedFilters(selectedFilters);
	}
	
	//Resets the selected filters to a copy of the current selection; filtersMap is not consulted
	public void refreshSelectedDashboardFilters(Map<String,DashboardFilter> filtersMap) {
		DashboardFilterListPart listPart = (DashboardFilterListPart) (this.getChildren().get(0));
		ArrayList<DashboardFilter> selectedFilters = new ArrayList<DashboardFilter>();
		selectedFilters.addAll(listPart.selectedFilters);
		List<DashboardFilter> newSelectedFilters = new ArrayList<DashboardFilter>();
		
		for (DashboardFilter filter : selectedFilters) {
			newSelectedFilters.add(filter);
		}
		listPart.setSelectedFilters(newSelectedFilters);
	}

	/**
	 * Typically paired with refreshSelection: saveState records which filter parts are selected,
	 * and refreshSelection later re-applies that record.
	 */
	public void saveState() {
		DashboardFilterListPart filtersListPart = (DashboardFilterListPart)this.getChildren().get(0);
		filtersListPart.saveState();
	}
	
	@Override
	public AbstractArtifactsPage.DashboardFilterViewer getViewer() {
		// Fails with ClassCastException if this part is placed in any other viewer type.
		return (AbstractArtifactsPage.DashboardFilterViewer)super.getViewer();	
	}
}
