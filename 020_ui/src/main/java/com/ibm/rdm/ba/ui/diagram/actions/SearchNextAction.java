/*
 * Action that asks the viewer's editor part, reached through a DefaultEditDomain and cast to
 * ISearchableEditorPart, to move to the next search match.
 */
package com.ibm.rdm.ba.ui.diagram.actions;

import com.ibm.rdm.ba.ui.diagram.edit.parts.ISearchableEditorPart;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.action.Action;

public class SearchNextAction extends Action{
	private GraphicalViewer viewer;

	public SearchNextAction(GraphicalViewer viewer){
		this.viewer = viewer;
	}

	public void run() {
		((ISearchableEditorPart)((DefaultEditDomain)viewer.getEditDomain()).getEditorPart()).searchNext();
	}

	public String getId() {
		return "com.ibm.rdm.ba.search.next"; //$NON-NLS-1$
	}
	
}
