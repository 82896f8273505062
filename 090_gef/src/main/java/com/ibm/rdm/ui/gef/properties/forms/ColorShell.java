/*
 * Pops up a tool shell with no trim that shows a color node's figure in a FigureCanvas at a given
 * point. When the shell loses focus it commits the color group and closes; Escape cancels the
 * group. The root node is marked active while the canvas exists.
 */
package com.ibm.rdm.ui.gef.properties.forms;

import com.ibm.rdm.ui.gef.actions.RootColorNode;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class ColorShell {
	private ColorGroup colorGroup;
	private final Shell shell;
	private ShellListener shellListener;

	private ColorShell(final RootColorNode root, final ColorGroup colorGroup, Control context, Point where) {
		root.setColorShell(this);
		this.colorGroup = colorGroup;
		this.shell = new Shell(context.getShell(), SWT.NO_TRIM | SWT.TOOL);
		shell.addShellListener(shellListener = new ShellAdapter() {
			public void shellDeactivated(ShellEvent e) {
				deactivate();
			}
		});
		shell.addListener(SWT.Traverse, new Listener(){
			public void handleEvent(Event event) {
				// Escape cancels the group without committing it.
				if (event.detail == SWT.TRAVERSE_ESCAPE)
				colorGroup.cancel();
			}
		});

		shell.setLayout(new FillLayout());		
		FigureCanvas figureCanvas = new FigureCanvas(shell);
		figureCanvas.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e) {
				root.setActive(false);
			}
		});
												
		figureCanvas.setBackground(ColorConstants.listBackground);
		figureCanvas.setBorder(new MarginBorder(2, 2, 2, 2));
		root.putAdapter(Composite.class, figureCanvas);
		figureCanvas.setContents(root.getPresentation());
		root.setActive(true);
		// pack must run before setPopupLocation, which uses the packed width to keep the shell on
		// the screen.
		shell.pack();
		setPopupLocation(where);
		shell.open();
	}	
	
	public Shell getShell() {
		return shell;
	}

	public static Shell popupAt(RootColorNode pageBook, ColorGroup colorGroup, Control context, Point where){
		return new ColorShell(pageBook, colorGroup, context, where).getShell();
	}
	
	/**
	 * Moves the shell left by however far its right edge, plus 3 pixels, passes the display's
	 * right edge. Example: with display width 1920, x 1800 and shell width 200, the right edge is
	 * 2003, so x becomes 1717. The caller's point is changed in place.
	 */
	protected void setPopupLocation(Point where){
		Rectangle displayBounds = shell.getDisplay().getBounds();
		int displayRightEdge = displayBounds.x + displayBounds.width;
		int popupRightEdge = where.x + shell.getSize().x + 3;
		if (popupRightEdge > displayRightEdge)
			where.x -= (popupRightEdge - displayRightEdge);
		shell.setLocation(where.x, where.y);
	}

	/**
	 * Removes the listener first so a deactivation during closing can't commit a second time. The
	 * close is posted with asyncExec so it runs after the current event.
	 */
	public void deactivate() {
		shell.removeShellListener(shellListener);
		colorGroup.commit();
		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
				shell.close();
			}
		});
	}

}
