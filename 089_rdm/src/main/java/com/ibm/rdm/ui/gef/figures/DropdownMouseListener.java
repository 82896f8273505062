/*
 * A left-button press is consumed so nothing else reacts to it, and the menu is built and shown on
 * the matching release. A new SWT menu is created for each opening and torn down after it hides.
 */
package com.ibm.rdm.ui.gef.figures;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

/**
 * Shows a menu below the figure when it is clicked with the left button, and disposes the menu
 * once it closes.
 */
final class DropdownMouseListener extends MouseListener.Stub {
	private final Control control;

	private final MenuManager manager;

	DropdownMouseListener(Control control, MenuManager manager) {
		this.control = control;
		this.manager = manager;
	}

	public void mousePressed(MouseEvent me) {
		if (me.button == 1) {
			me.consume();
		}
	}

	public void mouseReleased(MouseEvent me) {
		IFigure source = (IFigure) me.getSource();
		// The menu opens only if the release falls inside the figure, so dragging off before
		// releasing cancels it.
		if ((me.button == 1) && source.getBounds().contains(me.getLocation())) {
			me.consume();
			// The bottom-left corner goes to absolute canvas coordinates, then to screen
			// coordinates, so the menu hangs from the figure's lower edge.
			Point point = source.getBounds().getBottomLeft();
			source.translateToAbsolute(point);
			org.eclipse.swt.graphics.Point location = control.toDisplay(point.x, point.y);
			final Menu menu = manager.createContextMenu(control);
			menu.setLocation(location);

			menu.addMenuListener(new MenuAdapter() {
				public void menuHidden(MenuEvent e) {
					// Disposal is deferred so that events still queued for the menu are handled
					// first. markDirty makes the manager rebuild its items for the next menu.
					Display.getCurrent().asyncExec(new Runnable() {
						public void run() {
							menu.dispose();
							manager.markDirty();
						}
					});
				}
			});
			menu.setVisible(true);
		}
	}
};
