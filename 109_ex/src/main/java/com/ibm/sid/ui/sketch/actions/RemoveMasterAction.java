/*
 * Clears the master of the diagram shown in the viewer through an undoable command. It is enabled
 * only while that diagram has a master.
 */
package com.ibm.sid.ui.sketch.actions;

import com.ibm.rdm.ui.gef.commands.SetStructuralFeatureCommand;
import com.ibm.sid.model.widgets.UIDiagram;
import com.ibm.sid.model.widgets.WidgetsPackage;
import com.ibm.sid.ui.rdm.Messages;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.action.Action;

/**
 * Stops the shown sketch from inheriting from its master sketch.
 */
public class RemoveMasterAction extends Action {

	public static final String ID = "sid.master.remove"; //$NON-NLS-1$

	private final GraphicalViewer viewer;

	public RemoveMasterAction(GraphicalViewer viewer) {
		this.viewer = viewer;
		setId(ID);
		setText(Messages.RemoveMasterAction_Text);
	}

	/**
	 * Null when the viewer has no contents or shows something other than a diagram.
	 */
	private UIDiagram getDiagram() {
		if (viewer.getContents() != null && viewer.getContents().getModel() instanceof UIDiagram)
			return (UIDiagram) viewer.getContents().getModel();
		return null;
	}

	/**
	 * The enabled state is worked out on each call instead of being stored, so it follows changes
	 * to the diagram's master.
	 */
	public boolean isEnabled() {
		UIDiagram diagram = getDiagram();
		return diagram != null && diagram.getMaster() != null;
	}

	/**
	 * The check is repeated here because run can be called without isEnabled being asked first.
	 */
	public void run() {
		UIDiagram diagram = getDiagram();
		if (diagram != null && diagram.getMaster() != null)
			viewer.getEditDomain().getCommandStack().execute(
					new SetStructuralFeatureCommand(getText(), diagram, WidgetsPackage.Literals.UI_DIAGRAM__MASTER, null));
	}
}
