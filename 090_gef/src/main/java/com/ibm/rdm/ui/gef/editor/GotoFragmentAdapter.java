/*
 * Implements IGotoFragment over one GraphicalViewer: ids are looked up as keys in its edit part
 * registry to select and reveal parts, and each highlight set is stored per Highlight before the
 * viewer's parts are refreshed.
 */
package com.ibm.rdm.ui.gef.editor;

import com.ibm.rdm.ui.gef.editparts.EMFEditPart;
import com.ibm.rdm.ui.gef.editparts.VisualProperty;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.gef.highlight.HighlightEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;

/**
 * Helper to implement IGotoFragment.
 */
public class GotoFragmentAdapter implements IGotoFragment {
	private GraphicalViewer viewer;

	/**
	 * A second call with the same Highlight replaces its set rather than merging.
	 */
	protected Map<Highlight, Set<HighlightEntry>> highlightMap = new HashMap<Highlight, Set<HighlightEntry>>();

	public GotoFragmentAdapter(GraphicalViewer viewer) {
		this.viewer = viewer;
	}

	public void selectAndReveal(String id) {

		Map registry = viewer.getEditPartRegistry();
		// Only a part registered under a key equal to the id string is found; unknown ids do
		// nothing.
		EditPart toFind = (EditPart) registry.get(id);
		if (toFind != null) {
			viewer.select(toFind);
			viewer.reveal(toFind);
		}

	}

	public void highlightElements(Highlight highlight, Set<HighlightEntry> elements) {
		highlightMap.put(highlight, elements);
		EditPart contents = viewer.getContents();
		// EMF contents refresh recursively for appearance only; otherwise every visual part
		// refreshes.
		if (!(contents instanceof EMFEditPart)) {
			Map m = viewer.getVisualPartMap();
			for (Object o : m.values()) {
				((EditPart) o).refresh();
			}
		} else {
			((EMFEditPart) contents).recursiveRefresh(Collections.singletonList(VisualProperty.APPEARANCE));
		}
	}

	public Set<HighlightEntry> getHighlightEntries(Highlight highlight) {
		// Null for a Highlight never stored.
		return highlightMap.get(highlight);
	}

}
