/*
 * Displays dashboard filters as a vertical, centered flow of child parts, ordered by filter type
 * name and then by value. It also keeps a list of selected filter models. saveState fills that
 * list from the viewer's selection, setSelectedFilters sets it directly, and the container part
 * reads it back to restore selection after a refresh.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.ui.explorer.model.DashboardFilter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Color;

/*
 * List containing all the dashboard filter parts
 * 
 */

public class DashboardFilterListPart extends AbstractGraphicalEditPart {
	
	//contains the selected dashboard filters
	protected List<DashboardFilter> selectedFilters = new ArrayList<DashboardFilter>();
	
	//contains all the dashboard filters model
	protected Map<String, DashboardFilter> filtersMap = new HashMap <String, DashboardFilter>();
	
	public DashboardFilterListPart(HashMap<String, DashboardFilter> DashboardFilterMap) {
		// Copies the entries; refresh(Map) later replaces this map with the one passed in.
		filtersMap.putAll(DashboardFilterMap);
	}

	@Override
	protected EditPart createChild(Object model) {
		return new DashboardFilterPart((DashboardFilter)model);
	}
	
	protected void updateChildren() {
		// Only rebuilds child parts while active.
		if (isActive())
			super.refreshChildren();
	}
	
	public void refresh(Map<String, DashboardFilter> filtersMap) {
		// Keeps the given map by reference, so later changes to it affect the next refresh.
		this.filtersMap = filtersMap;
		this.refresh();
	}

	protected Comparator<DashboardFilter> DashboardFilterNamesComparator = new Comparator<DashboardFilter>() {
		public int compare(DashboardFilter first, DashboardFilter second) {
			// Uses locale-aware collation. For example, two filters with the same type name are
			// ordered by their values, and different type names decide the order on their own.
			int initialResult = Collator.getInstance().compare(first.getDashboardFilterTypeName(), second.getDashboardFilterTypeName());
			if (initialResult == 0) {
				return Collator.getInstance().compare(first.getDashboardFilterValue(), second.getDashboardFilterValue());
			} else {
				return initialResult;
			}
		}       	
	};	
	
	@Override
	protected List<DashboardFilter> getModelChildren() {
		ArrayList<DashboardFilter> filters = new ArrayList<DashboardFilter>();
		filters.addAll(filtersMap.values());
		// Sorting gives a stable child order, whatever order the HashMap iterates in.
		Collections.sort(filters, DashboardFilterNamesComparator);
		return filters;
	}
	
	/**
	 * save selected dashboard filters
	 */
	public void saveState() {
		StructuredSelection selection = null;
		// Assumes the viewer's selection is a StructuredSelection.
		selection = (StructuredSelection) this.getViewer().getSelection();
		selectedFilters = new ArrayList<DashboardFilter>(selection.size());
		for (Iterator iter = selection.iterator(); iter.hasNext(); ) {
			EditPart part = (EditPart) iter.next();
			// Counts only filter parts that are direct children of this list, so other selected
			// parts in the viewer are ignored.
			if (part instanceof DashboardFilterPart && 
					this == part.getParent()) {
				selectedFilters.add((DashboardFilter) part.getModel());
			}
		}
	}
	/*
	 * set selected filters
	 */
	public void setSelectedFilters(List<DashboardFilter> filters) {
		selectedFilters = new ArrayList<DashboardFilter>();
		// Copies the list, so the caller's later changes do not alter the stored selection.
		selectedFilters.addAll(filters);
	}
	
	/* Get a dashboard filter part corresponding to a dashboard filter model
	 */
	protected DashboardFilterPart getPartFor(DashboardFilter dashboardFilter) {
		List children = this.getChildren();
		for (Object child : children) {
			DashboardFilterPart childPart = (DashboardFilterPart) child;
			// Linear scan using the model's equals; returns null when no child holds an equal
			// filter.
			if (childPart.getModel().equals(dashboardFilter)) {
				return childPart;
			}
		}
		return null;
	}
	@Override
	protected void createEditPolicies() {
		// none at this time
	}
	
	private static Color FILTER_BKG = new Color(null, 230,230,230);
	
	@Override
	protected IFigure createFigure() {
		Figure figure = new Figure();
		FlowLayout layout = new FlowLayout();
		// Vertical flow with 3-pixel spacing, items centered.
		layout.setHorizontal(false);
		layout.setMajorSpacing(3);
		layout.setMinorSpacing(3);
		layout.setObserveVisibility(true);
		layout.setMajorAlignment(FlowLayout.ALIGN_CENTER);
		figure.setLayoutManager(layout);
		figure.setBackgroundColor(FILTER_BKG);
		return figure;
	}
	
	
	public Map<String,DashboardFilter> getDashboardFilterMap() {
		// Returns the live map, not a copy.
		return filtersMap;
	}
}
