/*
 * Maps key presses on an editor control to actions looked up by ID in a GEF action registry. The
 * delete key code fires the delete action whatever modifiers are held, while letter shortcuts fire
 * only when Ctrl is the sole modifier. Style shortcuts run their style action and then refresh a
 * separate style-update action so style controls reflect the change.
 */
package com.ibm.rdm.ui.utils;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.ui.actions.ActionFactory;

public class ShortcutKeyListener implements KeyListener {

	private ActionRegistry actionRegistry;

	public ShortcutKeyListener(ActionRegistry registry) 
	{
		actionRegistry = registry;
	}
	
	public void keyPressed(KeyEvent e) {
		
		// SWT reports letter keys as their lowercase character code, so the cases below compare
		// against lowercase letters.
		char keyChar = (char)e.keyCode;

		if( keyChar== (char)0x7F ) {		
			runAction(ActionFactory.DELETE.getId());
			return;		
		}
		
		// Exact equality means Ctrl plus Shift or Alt matches none of the cases.
		if( e.stateMask== SWT.CTRL)
		{
			switch (keyChar) {
			case 'z':	// Ctrl+Z					
				runAction(ActionFactory.UNDO.getId());
				break;
			case 'y':		// Ctrl+Y
				runAction(ActionFactory.REDO.getId());
				break;			
			case 'x':		// Ctrl+X
				runAction(ActionFactory.CUT.getId());
				break;
			case 'c':		
				runAction(ActionFactory.COPY.getId());
				break;
			case 'v':		// Ctrl+V
				runAction(ActionFactory.PASTE.getId());
				break;
			case 's':		// Ctrl+S
				runAction(ActionFactory.SAVE.getId());
				break;
			case 'p':		// Ctrl+P
				runAction(ActionFactory.PRINT.getId());
				break;
			case 'a':		// Ctrl+A
				runAction(ActionFactory.SELECT_ALL.getId());
				break;
			case 'b':		// Ctrl+B
				// The style action runs first, then the refresh, so the refresh sees the new
				// style.
				runAction("ibm.rdm.style.bold");
				updateStyles("com.ibm.rdm.rrcx.ui.updateStyles");
				break;
			case 'i':		// Ctrl+I
				runAction("ibm.rdm.style.italic");
				updateStyles("com.ibm.rdm.rrcx.ui.updateStyles");
				break;
			case 'u':		// Ctrl+U
				runAction("ibm.rdm.style.underline");
				updateStyles("com.ibm.rdm.rrcx.ui.updateStyles");
				break;
			}			
		}
	}

	/**
	 * Does nothing when there is no registry, the ID is unregistered, or the action is disabled.
	 */
	protected void runAction(String actionID) {
		IAction action = null;
		if (actionRegistry != null)
			action = actionRegistry.getAction(actionID);
		if (action != null && action.isEnabled())
			action.run();
	}
	
	/**
	 * Runs regardless of enabled state; an action registered under this ID must be an UpdateAction
	 * or the cast fails.
	 */
	protected void updateStyles(String actionID) {
		IAction action = null;
		if (actionRegistry != null)
			action = actionRegistry.getAction(actionID);
		if (action != null)
			(( UpdateAction )action).update();
	}

	public void keyReleased(KeyEvent e) {
		
	}

}
