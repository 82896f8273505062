package com.ibm.rdm.ui.gef.editor;

import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.gef.highlight.HighlightEntry;

import java.util.Set;

/**
 * Interface used by rrc editors to select and/or highlight elements with the given id.  
 * This interface should be implemented by the org.eclipse.gef.EditPartViewer in 
 * its getAdapter(Class) method.
 */
public interface IGotoFragment {
	/**
	 * Selects and reveals editpart with the given id if it exists.
	 * @param id
	 */
	public void selectAndReveal(String id);
	
	/**
	 * Highlight all edit parts with the given ids. This persists until it is called again 
	 * with the same highlight object.
	 * @param ids
	 */
	public void highlightElements(Highlight highlight, Set<HighlightEntry> ids);	
	
	
	/**
	 * Returns the entries last set for the given highlight.
	 */
	public Set<HighlightEntry> getHighlightEntries(Highlight highlight);
}
