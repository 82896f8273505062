package com.ibm.rdm.ui.gef.figures;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

public abstract class ButtonWithContextMenu extends ToolbarButton {
	
	private GraphicalEditPart parentEditPart;

	public ButtonWithContextMenu(GraphicalEditPart graphicalEditPart) {
		this.parentEditPart = graphicalEditPart;
		this.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				showMenu();
			}
		});
	}

	/*
	 * Shows the menu from getMenuManager() beneath the button, repaints
	 * the button when the menu is hidden and then disposes the manager.
	 */
	private void showMenu() {
		// The menu is anchored 2 pixels below the icon's bottom edge, converted from figure
		// coordinates to absolute and then to display coordinates. For example, an icon at y=10
		// with height 16 places the menu at y=28.
		GraphicalEditPart part = parentEditPart;

		IFigure nodeFigure = this.contentsFigure;
		// The menu is placed under the icon, else the label, else the appended figure, else the
		// whole contents, so buttons without an icon get their menu too.
		IFigure anchor = iconImageFigure != null ? iconImageFigure
				: buttonLabel != null ? buttonLabel : appendedFigure != null ? appendedFigure : contentsFigure;
		Point pt = anchor.getBounds().getLocation();
		pt.x += 0;
		pt.y += anchor.getSize().height + 2;
		nodeFigure.translateToAbsolute(pt);
		Canvas canvas = (Canvas) part.getViewer().getControl();
		org.eclipse.swt.graphics.Point menuBase = canvas.toDisplay(pt.x, pt.y);

		final MenuManager manager = getMenuManager();
		// Each click builds a fresh menu from getMenuManager(). The manager is disposed once the
		// menu hides.
		final Menu menu = manager.createContextMenu(canvas);
		menu.setLocation(menuBase);
		menu.setVisible(true);
		menu.addMenuListener(new MenuAdapter() {
			public void menuHidden(MenuEvent e) {
				e.hashCode();
				repaint();
				// Disposal is deferred with asyncExec so that it runs after the menu-hidden event
				// finishes. Disposing inside the listener would tear down the menu during its own
				// event.
				Display.getCurrent().asyncExec(new Runnable() {
					public void run() {
						manager.dispose();
					}
				});
			}
		});
	}

	/**
	 * Must return a new manager on every call, since the previous one is disposed after use.
	 */
	protected abstract MenuManager getMenuManager();

	protected GraphicalEditPart getParentEditPart() {
		return parentEditPart;
	}

}
