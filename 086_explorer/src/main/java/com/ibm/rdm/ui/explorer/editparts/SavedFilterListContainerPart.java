/*
 * Hosts a single SavedFilterListPart in a vertical toolbar layout and forwards refresh, selection
 * and state calls to it. The container keeps its own map of saved filters by name. It passes that
 * map to the child on refresh and then rebuilds the viewer selection from the child's remembered
 * selected filters. Each public method reads children.get(0), so it needs the children to have
 * been created first.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.model.SavedFilter;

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

public class SavedFilterListContainerPart extends AbstractGraphicalEditPart {

	/**
	 * Container-owned copy of the filters; after refresh the child holds this same map object, so
	 * clearing it also changes the child's view.
	 */
	protected HashMap<String, SavedFilter> savedFilterMap = new HashMap<String, SavedFilter>();

	@Override
	protected EditPart createChild(Object model) {
		return new SavedFilterListPart((HashMap) model);
	}

	/**
	 * Wrapping the map in a one-element list makes the inherited child handling create exactly one
	 * SavedFilterListPart.
	 */
	@Override
	protected List getModelChildren() {
		ArrayList<HashMap<String, SavedFilter>> maps = new ArrayList<HashMap<String, SavedFilter>>();
		maps.add(savedFilterMap);
		return maps;
	}

	@Override
	protected void createEditPolicies() {
	}

	@Override
	protected IFigure createFigure() {
		// Vertical layout with 10 px between children, no stretching across the width, skipping
		// hidden figures, and 2 px margins on the left and right.
		Figure figure = new Figure();
		ToolbarLayout toolbarLayout = new ToolbarLayout(false);
		toolbarLayout.setSpacing(10);
		toolbarLayout.setObserveVisibility(true);
		toolbarLayout.setStretchMinorAxis(false);
		figure.setLayoutManager(toolbarLayout);
		MarginBorder border = new MarginBorder(0, 2, 0, 2);
		figure.setBorder(border);
		return figure;
	}

	/**
	 * Replaces the map contents, not the map itself, so the child keeps a live reference, then
	 * restores the selection.
	 */
	public void refresh(Map<String, SavedFilter> filtersMap) {
		SavedFilterListPart filtersListPart = (SavedFilterListPart) getChildren().get(0);
		savedFilterMap.clear();
		savedFilterMap.putAll(filtersMap);
		filtersListPart.refresh(savedFilterMap);
		refreshSelection();
	}

	/**
	 * Maps each remembered selected filter to its current part, skipping filters with no part, and
	 * pushes the result to the viewer.
	 */
	public void refreshSelection() {
		SavedFilterListPart savedFilterListPart = (SavedFilterListPart) getChildren().get(0);
		ArrayList<SavedFilter> selectedFilters = new ArrayList<SavedFilter>();
		selectedFilters.addAll(savedFilterListPart.selectedFilters);
		ArrayList<SavedFilterPart> parts = new ArrayList<SavedFilterPart>();
		for (SavedFilter selectedFilter : selectedFilters) {
			SavedFilterPart part = savedFilterListPart.getPartFor(selectedFilter);
			if (part != null) {
				parts.add(part);
			}
		}
		getViewer().updateSelection(new StructuredSelection(parts));
	}

	public void setSelectedSavedFilters(List<SavedFilter> selectedFilters) {
		SavedFilterListPart savedFiltersListPart = (SavedFilterListPart) getChildren().get(0);
		savedFiltersListPart.setSelectedFilters(selectedFilters);
	}

	/**
	 * Re-applies a copy of the child's current selection list, so later changes to that list no
	 * longer affect the original.
	 */
	public void refreshSelectedSavedFilters(Map<String, SavedFilter> filtersMap) {
		SavedFilterListPart savedFilterListPart = (SavedFilterListPart) getChildren().get(0);
		ArrayList<SavedFilter> selectedFilters = new ArrayList<SavedFilter>();
		selectedFilters.addAll(savedFilterListPart.selectedFilters);
		List<SavedFilter> newSelectedFilters = new ArrayList<SavedFilter>();
		for (SavedFilter filter : selectedFilters) {
			newSelectedFilters.add(filter);
		}
		savedFilterListPart.setSelectedFilters(newSelectedFilters);
	}

	public void saveState() {
		SavedFilterListPart filtersListPart = (SavedFilterListPart) getChildren().get(0);
		filtersListPart.saveState();
	}

	@Override
	public AbstractArtifactsPage.SavedFilterViewer getViewer() {
		return (AbstractArtifactsPage.SavedFilterViewer) super.getViewer();
	}
}
