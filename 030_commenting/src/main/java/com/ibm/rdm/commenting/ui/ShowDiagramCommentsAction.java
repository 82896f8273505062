/*
 * Toggles highlighting of all comments in a workbench part's comments sidebar. run flips the state
 * and then sets the action's checked mark from it. The sidebar section and its composite are
 * fetched through the part's adapter on every call, so the composite alone holds the state.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.ui.gef.highlight.Highlight;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPart;

public class ShowDiagramCommentsAction extends Action {

	private IWorkbenchPart workbenchPart;

	public ShowDiagramCommentsAction(IWorkbenchPart part) {
		this.workbenchPart = part;
		setId(Highlight.DIAGRAMCOMMENT.getActionId());
	}
	
	public void run() {
		if(isHighlighted())
			unhighlight();
		else
			highlight();
		// Reads the state back from the composite rather than assuming the toggle took effect.
		setChecked(isHighlighted());
	}
	
	protected void highlight() {
		getCommentsSection().makeVisible();
		getCommentsComposite().highlightAll();	
		getCommentsComposite().setHighlightAllActive(true);
	}

	protected void unhighlight() {
		getCommentsSection().makeVisible();
		getCommentsComposite().unhighlightAll();
		getCommentsComposite().setHighlightAllActive(false);
	}

	public boolean isHighlighted(){
		return getCommentsComposite().isHighlightAllActive();
	}

	protected CommentsSidebarSection getCommentsSection() {
		return workbenchPart.getAdapter(CommentsSidebarSection.class);
	}

	protected CommentSidebarComposite getCommentsComposite() {
		return getCommentsSection().getContent();
	}

}
