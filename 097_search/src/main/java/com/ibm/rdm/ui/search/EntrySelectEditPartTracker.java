package com.ibm.rdm.ui.search;

import com.ibm.rdm.ui.search.editparts.GroupPart;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.tools.SelectEditPartTracker;
import org.eclipse.swt.SWT;

public class EntrySelectEditPartTracker extends SelectEditPartTracker {

	public EntrySelectEditPartTracker(EditPart editPart) {
		super(editPart);
	}
	
	/*
	 * this is based on {@link SelectEditPartTracker#performSelection()}
	 * 
	 *  Differences:
	 *  	for Ctrl, if the already selected, remove it; otherwise append it
	 *  	
	 *  	for shift, select the range, also across groups
	 */

	protected void performSelection() {

		/*
		 * Select only once per interaction.
		 */
		if (hasSelectionOccurred()) {
			return;
		}

		// Set before changing the selection so the check above stops a second pass within the same
		// interaction.
		setFlag(FLAG_SELECTION_PERFORMED, true);

		EditPartViewer viewer = getCurrentViewer();
		List selectedObjects = viewer.getSelectedEditParts();
		// MOD1 is Ctrl, or Command on Mac; it toggles the clicked entry instead of replacing the
		// selection.
		if (getCurrentInput().isModKeyDown(SWT.MOD1)) {
			if (selectedObjects
					.contains(getSourceEditPart())) {
				viewer.deselect(getSourceEditPart());
			} else {
				viewer.appendSelection(getSourceEditPart());
			}
		} else if (getCurrentInput().isShiftKeyDown()) {
			EditPart child = getSourceEditPart();
			List<EditPart> siblings = getSiblings(child);

			// go back through the current siblings and add them to selection
			// until we encounter something that is already selected
			// or the start of the list
			
			int childIndex = siblings.indexOf(child);
			

			// Scan backwards from the entry just before the clicked one for the nearest already
			// selected entry; a click on the first entry starts at -1 and finds nothing.
			int nextHighlighted = getNextHighlighted(siblings, selectedObjects, childIndex - 1, -1);
			if (nextHighlighted != -1) {
				// Fills the gap from the clicked entry back to, but not including, the selected
				// anchor, which is already in the selection.
				appendToSelection(viewer, siblings, childIndex - 1, nextHighlighted, -1); // -1 means go backwards
			} else {
				// no highlighted entries before,
				// look for ones after selected item
				nextHighlighted = getNextHighlighted(siblings, selectedObjects, childIndex + 1, 1);
				if (nextHighlighted != -1) {
					appendToSelection(viewer, siblings, childIndex + 1, nextHighlighted, 1);
				}
			}
			// The clicked entry is appended last so it becomes the primary selection; with no
			// anchor on either side only it is added.
			viewer.appendSelection(child);
		} else {
			viewer.select(getSourceEditPart());
		}
	}

	/**
	 * Entries inside a GroupPart are flattened across all groups of the content part, in group
	 * order, so a shift range can span groups.
	 */
	private List<EditPart> getSiblings(EditPart child) {
		EditPart parent = child.getParent();

		if (parent instanceof GroupPart) {
			List siblings = new ArrayList<EditPart>();
			EditPart content = parent.getParent();
			List<EditPart> groups = content.getChildren();
			for (EditPart p : groups) {
				siblings.addAll(p.getChildren());
			}
			return siblings;
		}
		return parent.getChildren();
	}

	private void appendToSelection(EditPartViewer viewer, List<EditPart> siblings, int start, int end, int increment) {
			// Stops at -1 as well as at end, so a backwards walk never indexes below the start of
			// the list.
			for(int i=start; i != -1 && i != end; i += increment) {
				EditPart ePart = siblings.get(i);
				viewer.appendSelection(ePart);
			}
	}

	private int getNextHighlighted(List<EditPart> siblings,
			List<EditPart> selectedObjects, int nextIndex, int increment) {
		// Walks in either direction and stops at either end of the list; returns the first
		// selected index met, or -1.
		for(int i=nextIndex; i != -1 && i != siblings.size(); i += increment) {
			EditPart ePart = siblings.get(i);
			if(selectedObjects.contains(ePart)) {
				return i;
			}
		}
		return -1;
	}
}
