package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.tag.FolderTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The root element part of the filter by folder tree. This part also holds the properties for the list of expanded folders
 * and selected folders.
 */
public class FilterByFolderPart extends FilterFolderAbstractPart {

	/**
	 * A null entry stands for the root element being selected.
	 */
	private List<FolderTag> selectedFolders = new ArrayList<FolderTag>();

	private ArrayList<FolderTag> expandedFolders = new ArrayList<FolderTag>();

	/**
	 * Folder children keyed by string, supplied by the controller on refresh.
	 */
	protected Map<String, List<FolderTag>> folderTreeMap = new HashMap<String, List<FolderTag>>();

	public FilterByFolderPart(FilterByFolderInput model) {
		setModel(model);
	}

	/**
	 * Return this object.
	 */
	protected FilterByFolderPart getTreeRootPart() {
		return this;
	}

	/**
	 * Returns true if the childPart should be expanded, i.e. it is the root part or it is contained in expandedFolders.
	 * 
	 * @param childPart
	 */
	protected boolean shouldExpand(FilterFolderAbstractPart childPart) {
		// Part type checks matter here: the root part is not a FilterFolderPart and has no
		// FolderTag to compare against.
		if (childPart instanceof FilterByFolderRootPart) {
			// the root part should always be expanded
			return true;
		}
		for (Iterator expandedIter = expandedFolders.iterator(); expandedIter.hasNext();) {
			FolderTag expanded = (FolderTag) expandedIter.next();

			// compare the URLs
			if (expanded.getURL().toString().equals(childPart.getModelURL().toString())) {
				// Matched entries are removed, so each saved expansion is applied once; a second
				// refreshExpansion without saving again expands only the leftovers.
				expandedIter.remove(); // each saved folder is matched only once

				return true;
			}
		}

		return false;
	}

	/**
	 * Refresh operation called by the controller. The FolderTag map results are passed in here and this is used to
	 * rebuild the list.
	 * 
	 * @param folderTreeMap
	 */
	protected void refresh(Map<String, List<FolderTag>> folderTreeMap) {
		this.folderTreeMap = folderTreeMap;
		refresh();
	}

	/**
	 * Refreshes the expansion state for all folders contained in expandedFolders.
	 */
	public void refreshExpansion() {
		List<FilterFolderAbstractPart> allChildren = getAllChildren();

		for (FilterFolderAbstractPart child : allChildren) {
			if (shouldExpand(child)) {
				// Assumes every child part's widget is a TreeItem.
				TreeItem item = (TreeItem) child.getWidget();
				item.setExpanded(true);
			}
		}
	}

	/**
	 * This method is used to restore the saved selection in the folder tree. Saved folders that no longer have a part
	 * are skipped.
	 */
	public void refreshSelection() {
		ArrayList<Object> newSelection = new ArrayList<Object>();
		for (FolderTag selectedFolder : selectedFolders) {
			if (selectedFolder == null) {
				// special case for root element
				newSelection.add(((Tree) getWidget()).getItems()[0].getData());
			} else {
				FilterFolderPart part = getPartFor(selectedFolder);
				if (part != null) {
					newSelection.add(part);
				}
			}
		}
		getViewer().updateSelection(new StructuredSelection(newSelection));
	}

	/**
	 * Returns the current selection of the folder viewer.
	 * 
	 * @return the selection
	 */
	public ISelection getSelectedFolders() {
		return getViewer().getSelection();
	}

	/**
	 * This method returns an ArrayList of fully expanded folder parts.
	 * 
	 * @param item
	 */
	protected ArrayList<FilterFolderPart> getExpandedParts(TreeItem item) {
		ArrayList<FilterFolderPart> expanded = new ArrayList<FilterFolderPart>();

		// Collapsed items stop the descent, so folders inside a collapsed parent are not recorded
		// even if they are expanded.
		if (item.getExpanded()) {
			expanded.add((FilterFolderPart) item.getData());
			TreeItem[] childItems = item.getItems();

			for (int i = 0; i < childItems.length; i++) {
				expanded.addAll(getExpandedParts(childItems[i]));
			}
			return expanded;
		} else {
			return expanded;
		}
	}

	/**
	 * This method saves the currently selected and expanded folders. Use refreshSelection and refreshExpansion to
	 * restore them in the tree again.
	 */
	protected void saveState() {
		saveSelectedState();
		saveExpandedState();
	}

	protected void saveSelectedState() {
		StructuredSelection selection = null;
		selection = (StructuredSelection) getViewer().getSelection();

		// Replaces rather than merges, so the saved selection always mirrors the current viewer
		// selection.
		selectedFolders = new ArrayList<FolderTag>(selection.size());

		for (Iterator iter = selection.iterator(); iter.hasNext();) {
			Object part = iter.next();
			if (part instanceof FilterFolderPart) {
				FilterFolderPart folderPart = (FilterFolderPart) part;
				selectedFolders.add(folderPart.getModel());
			} else if (part instanceof FilterByFolderRootPart) {
				selectedFolders.add(null); // special case to say that the root is selected
			}
		}
	}

	/**
	 * This method saves the expanded state of the tree.
	 */
	protected void saveExpandedState() {
		Tree tree = (Tree) getWidget();
		if (tree != null) {			
			// Items below the root element
			TreeItem[] rootItems = ((Tree) getWidget()).getItems()[0].getItems();
			// now find any child that is expanded
			expandedFolders = new ArrayList<FolderTag>();
			for (int i = 0; i < rootItems.length; i++) {
				List<FilterFolderPart> expandedParts = getExpandedParts(rootItems[i]);
				for (FilterFolderPart part : expandedParts) {
					expandedFolders.add(part.getModel());
				}
			}
		}
	}

	protected void setSelectedFolders(List<FolderTag> folders) {
		selectedFolders = new ArrayList<FolderTag>();
		selectedFolders.addAll(folders);
	}

	protected void setExpandedFolders(List<FolderTag> folders) {
		expandedFolders = new ArrayList<FolderTag>();
		expandedFolders.addAll(folders);
	}

	protected String getModelURL() {
		return ((FilterByFolderInput) getModel()).getURL();
	}

	protected Map<String, List<FolderTag>> getFolderTreeMap() {
		return folderTreeMap;
	}

	/**
	 * Find the child part that matches the provided FolderTag.
	 * 
	 * @param folderTag
	 */
	protected FilterFolderPart getPartFor(FolderTag folderTag) {

		List children = getAllChildren();
		for (Object child : children) {
			if (child instanceof FilterFolderPart) {
				FilterFolderPart childPart = (FilterFolderPart) child;
				if (childPart.getModel().equals(folderTag)) {
					return childPart;
				}
			}
		}

		return null;
	}

	protected EditPart createChild(Object model) {
		FilterByFolderInput input = (FilterByFolderInput) getModel();
		// Always yields the one root part, whatever model object is passed.
		return new FilterByFolderRootPart(this, input.getRootText(), input.getImage());
	}

	protected List getModelChildren() {
		// A single placeholder model so exactly one child, the root part, is created.
		return Arrays.asList(new Object());
	}

}
