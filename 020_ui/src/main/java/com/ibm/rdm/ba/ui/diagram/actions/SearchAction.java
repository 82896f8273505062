/*
 * Sends a search string to the editor part of the viewer's edit domain, which is cast to
 * DefaultEditDomain, with its editor cast to ISearchableEditorPart. The no-argument constructor
 * leaves viewer unset.
 */
package com.ibm.rdm.ba.ui.diagram.actions;

import com.ibm.rdm.ba.ui.diagram.edit.parts.ISearchableEditorPart;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.action.Action;

public class SearchAction extends Action{
	private GraphicalViewer viewer;

	public SearchAction(){
		
	}
	
	public SearchAction(GraphicalViewer viewer){
		this.viewer = viewer;
	}

	/**
	 * An overload taking the search text; the inherited no-argument run is not overridden and does
	 * not search.
	 */
	public void run(String search){
		((ISearchableEditorPart)((DefaultEditDomain)viewer.getEditDomain()).getEditorPart()).search(search);		
	}

	@Override
	public String getId() {
		return "com.ibm.rdm.ba.search"; //$NON-NLS-1$
	}
	
}
