/*
 * Action that asks the viewer's editor part, reached through a DefaultEditDomain and cast to
 * ISearchableEditorPart, to move to the previous search match.
 */
package com.ibm.rdm.ba.ui.diagram.actions;

import com.ibm.rdm.ba.ui.diagram.edit.parts.ISearchableEditorPart;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.action.Action;

public class SearchPreviousAction extends Action{
	private GraphicalViewer viewer;

	public SearchPreviousAction(GraphicalViewer viewer){
		this.viewer = viewer;
	}

	public void run() {
		((ISearchableEditorPart)((DefaultEditDomain)viewer.getEditDomain()).getEditorPart()).searchPrevious();
	}

	public String getId() {
		return "com.ibm.rdm.ba.search.previous"; //$NON-NLS-1$
	}
	
}
