/*
 * Check-box action that flips the debug flag on the Body model at the root of the viewer, shown to
 * the user as viewing tags. If the contents have any other model type, nothing changes.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.richtext.Messages;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * Toggles the view tags mode on the model.
 */
public class ToggleViewTagsAction extends Action {
	
	private GraphicalViewer viewer;

	public ToggleViewTagsAction(GraphicalViewer viewer) {
		super(Messages.ToggleViewTagsAction_View_Tags_Text, IAction.AS_CHECK_BOX);
		setId("com.ibm.rdm.richtext.tags");
		setActionDefinitionId("com.ibm.rdm.richtext.tags");
		setToolTipText(Messages.ToggleViewTagsAction_View_Tags_Tip);
		this.viewer = viewer;
	}
	
	public void run() {
		Object model = viewer.getContents().getModel();
		if (model instanceof Body) {
			Body body = (Body)model;
			// The flag is flipped from the model's current value, not set from the action's check
			// state.
			body.setDebug(!body.isDebug());
		}
	}

}
