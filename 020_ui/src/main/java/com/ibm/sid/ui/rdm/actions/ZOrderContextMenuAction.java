/*
 * Registers one action that drops down a pop-up menu of the four z-order actions, looked up by id
 * in the editor's action registry. It is enabled when at least one of them is enabled. When run,
 * it builds the menu over the viewer's control at the mouse pointer.
 */
package com.ibm.sid.ui.rdm.actions;

import com.ibm.sid.ui.actions.DiagramActionIds;
import com.ibm.sid.ui.sketch.actions.Messages;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The decoration button of a selected shape that drops down the z-order actions (bring forward,
 * bring to front, send backward, send to back) registered in the editor's action registry.
 */
public class ZOrderContextMenuAction extends SelectionAction {

	public static final String ID = "com.ibm.sid.ui.rdm.actions.zordercontextmenu"; //$NON-NLS-1$

	private static final String[] ZORDER_IDS = { DiagramActionIds.BRING_FORWARD, DiagramActionIds.BRING_TO_FRONT,
			DiagramActionIds.SEND_BACKWARD, DiagramActionIds.SEND_TO_BACK };

	private final EditPartViewer viewer;

	private final ActionRegistry registry;

	public ZOrderContextMenuAction(IWorkbenchPart part, EditPartViewer viewer, ActionRegistry registry) {
		super(part);
		this.viewer = viewer;
		this.registry = registry;
		// Using the viewer as selection provider makes SelectionAction recompute enablement when
		// the diagram selection changes.
		setSelectionProvider(viewer);
	}

	@Override
	protected void init() {
		setId(ID);
		// The definition id matches ID so a command binding can reach this action.
		setActionDefinitionId(ID);
		setText(Messages.ZOrderContextMenuAction_Text);
		setToolTipText(Messages.ZOrderContextMenuAction_Text);
	}

	@Override
	protected boolean calculateEnabled() {
		// With no registry there are no z-order actions to offer.
		if (registry == null) {
			return false;
		}
		for (String id : ZORDER_IDS) {
			IAction action = registry.getAction(id);
			if (action != null && action.isEnabled()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void run() {
		Control control = viewer.getControl();
		if (control == null || control.isDisposed()) {
			return;
		}
		// A fresh menu is built on each run and lists every registered z-order action; disabled
		// ones appear but cannot be chosen.
		MenuManager manager = new MenuManager();
		for (String id : ZORDER_IDS) {
			IAction action = registry.getAction(id);
			if (action != null) {
				manager.add(action);
			}
		}
		Menu menu = manager.createContextMenu(control);
		// The cursor location is in display coordinates, which is what Menu.setLocation takes.
		menu.setLocation(control.getDisplay().getCursorLocation());
		menu.setVisible(true);
	}
}
