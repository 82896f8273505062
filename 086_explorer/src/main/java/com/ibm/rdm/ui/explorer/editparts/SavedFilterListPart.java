/*
 * Lays out one ActionableSavedFilterPart per saved filter horizontally, sorted by name. The
 * filters come from a name-keyed map that refresh replaces. The selection is remembered as model
 * objects: saveState reads it from the viewer, and getPartFor maps a filter back to its current
 * part so the container can reselect parts after a rebuild.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.ui.explorer.model.SavedFilter;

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

public class SavedFilterListPart extends AbstractGraphicalEditPart {

	/**
	 * Remembered selection as filter models, which outlive the parts that are recreated on
	 * refresh.
	 */
	protected List<SavedFilter> selectedFilters = new ArrayList<SavedFilter>();
	protected Map<String, SavedFilter> filtersMap = new HashMap<String, SavedFilter>();

	/**
	 * Copies the given entries, so later changes to the caller's map are not seen until refresh
	 * passes a map in.
	 */
	public SavedFilterListPart(HashMap<String, SavedFilter> savedFilterMap) {
		filtersMap.putAll(savedFilterMap);
	}

	@Override
	protected EditPart createChild(Object model) {
		return new ActionableSavedFilterPart((SavedFilter) model);
	}

	/**
	 * Rebuilds the children only while the part is active.
	 */
	protected void updateChildren() {
		if (isActive()) {
			super.refreshChildren();
		}
	}

	/**
	 * Stores the given map by reference, then runs a full refresh, which rebuilds the children
	 * from it.
	 */
	public void refresh(Map<String, SavedFilter> filtersMap) {
		this.filtersMap = filtersMap;
		refresh();
	}

	protected Comparator<SavedFilter> savedFilterNamesComparator = new Comparator<SavedFilter>() {
		public int compare(SavedFilter filter1, SavedFilter filter2) {
			return Collator.getInstance().compare(filter1.getName(), filter2.getName());
		}
	};

	@Override
	protected List<SavedFilter> getModelChildren() {
		ArrayList<SavedFilter> filters = new ArrayList<SavedFilter>();
		filters.addAll(filtersMap.values());
		Collections.sort(filters, savedFilterNamesComparator);
		return filters;
	}

	/**
	 * Keeps only ActionableSavedFilterPart items whose parent is this part, so selections
	 * elsewhere in the viewer are ignored.
	 */
	public void saveState() {
		StructuredSelection selection = null;
		selection = (StructuredSelection) getViewer().getSelection();
		selectedFilters = new ArrayList<SavedFilter>(selection.size());
		Iterator iter = selection.iterator();
		while (iter.hasNext()) {
			EditPart part = (EditPart) iter.next();
			if (part instanceof ActionableSavedFilterPart && this == part.getParent()) {
				selectedFilters.add((SavedFilter) part.getModel());
			}
		}
	}

	/**
	 * A null list is stored as an empty list, so readers never see null.
	 */
	public void setSelectedFilters(List<SavedFilter> filters){
		if(filters == null) {
			selectedFilters = new ArrayList<SavedFilter>();
		} else {
			selectedFilters = filters;
		}
	}

	/**
	 * Linear search by model equality; returns null when no child shows that filter. The cast
	 * holds because createChild only makes ActionableSavedFilterPart.
	 */
	protected ActionableSavedFilterPart getPartFor(SavedFilter savedFilter){
		List children = getChildren();
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
		Object child = iterator.next();
		ActionableSavedFilterPart childPart = (ActionableSavedFilterPart) child;
		if(childPart.getModel().equals(savedFilter)){
			return childPart;
		}
		}
		return null;
	}

	@Override
	protected void createEditPolicies() {

	}

	@Override
	protected IFigure createFigure() {
		// A horizontal flow layout skipping hidden figures, 1 px between rows and 2 px between
		// items.
		Figure figure = new Figure();
		FlowLayout layout = new FlowLayout();
		layout.setHorizontal(true);
		layout.setObserveVisibility(true);
		layout.setMajorSpacing(1);
		layout.setMinorSpacing(2);
		figure.setLayoutManager(layout);
		return figure;
	}

	public Map<String, SavedFilter> getSavedFilterMap() {
		return filtersMap;
	}
}
