/*
 * A toolbar drop-down action that opens a popup shell just below the clicked tool item. A subclass
 * builds and opens the shell. The returned shell is kept so that later clicks do nothing while it
 * is still open and undisposed.
 */
package com.ibm.rdm.ui.gef.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public abstract class PopupShellAction extends Action {

	private Shell shell;

	boolean alreadyOpen() {
		if(shell != null && !shell.isDisposed()) {
			return true;
		}
		return false;
	}

	public int getStyle() {
		return AS_DROP_DOWN_MENU;
	}

	public void runWithEvent(Event event) {

		if(!alreadyOpen()) {
			showPopup((ToolItem) event.widget);
		}
	}

	
	protected void showPopup(ToolItem item) {
		
		Shell context = item.getParent().getShell();
		
		ToolBar toolbar = item.getParent();
		
		int relX = item.getBounds().x;
		// The anchor is the item's bottom-left corner in toolbar coordinates, which is then
		// converted to display coordinates.
		int relY = item.getBounds().y + item.getBounds().height;
		
		Point where = toolbar.toDisplay(relX, relY);

		// Keeping this shell is what lets alreadyOpen block a second popup. If the subclass
		// returns null, no popup is tracked.
		shell = showPopup(context, where);
	}
	
	
	/**
	 * Subclasses must implement to return a shell that is opened at the passed
	 * location
	 * 
	 * @param context
	 * @param location
	 */
	protected abstract Shell showPopup(Shell context, Point location);
							
}
