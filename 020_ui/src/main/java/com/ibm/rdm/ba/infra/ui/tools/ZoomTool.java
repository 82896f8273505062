/*
 * Zooms the graphical viewer one step per left click. It uses the zoom manager stored as a viewer
 * property, or else the one of a scalable freeform root edit part. After zooming it scrolls so the
 * point under the mouse stays put. Holding Shift flips the mode until the key is released, and the
 * cursor follows the mode.
 */
package com.ibm.rdm.ba.infra.ui.tools;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.tools.AbstractTool;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Cursor;

/**
 * A tool that zooms the diagram in at the clicked point (out, while Shift is held or in zoom out
 * mode), keeping that point under the mouse.
 */
public class ZoomTool extends AbstractTool {

	/** The mode zooming in. */
	protected static final int ZOOM_IN = 1;

	/** The mode zooming out. */
	protected static final int ZOOM_OUT = 2;

	/** The current mode. */
	protected int zoommode = ZOOM_IN;

	/**
	 * -1 while Shift is not held; otherwise the mode to restore when it is released.
	 */
	private int modeBeforeShift = -1;

	public ZoomTool() {
		setDefaultCursor(Cursors.CROSS);
	}

	/**
	 * Sets the mode ({@link #ZOOM_IN} or {@link #ZOOM_OUT}).
	 */
	protected void setZoomMode(int mode) {
		zoommode = mode;
		setCursor(getDefaultCursor());
	}

	@Override
	protected Cursor getDefaultCursor() {
		return zoommode == ZOOM_OUT ? Cursors.SIZEALL : Cursors.CROSS;
	}

	@Override
	protected String getCommandName() {
		return "Zoom"; //$NON-NLS-1$
	}

	private ZoomManager getZoomManager() {
		EditPartViewer viewer = getCurrentViewer();
		if (viewer == null) {
			return null;
		}
		Object manager = viewer.getProperty(ZoomManager.class.toString());
		if (manager instanceof ZoomManager) {
			return (ZoomManager) manager;
		}
		if (viewer.getRootEditPart() instanceof ScalableFreeformRootEditPart) {
			return ((ScalableFreeformRootEditPart) viewer.getRootEditPart()).getZoomManager();
		}
		return null;
	}

	@Override
	protected boolean handleButtonDown(int button) {
		// Only the left button zooms, and only in a graphical viewer; other clicks go unhandled.
		if (button != 1 || !(getCurrentViewer() instanceof GraphicalViewer)) {
			return false;
		}
		ZoomManager manager = getZoomManager();
		if (manager == null) {
			return false;
		}
		Point mouse = getLocation();
		Point viewLocation = manager.getViewport().getViewLocation();
		double oldZoom = manager.getZoom();
		if (zoommode == ZOOM_OUT) {
			if (manager.canZoomOut()) {
				manager.zoomOut();
			}
		} else if (manager.canZoomIn()) {
			manager.zoomIn();
		}
		// With view location x 100, mouse x 50 and zoom going from 1 to 2, the point at 150 moves
		// to 300, so the view scrolls to 300 - 50 = 250. If no zoom step was possible, the ratio
		// is 1 and the view stays.
		double ratio = manager.getZoom() / oldZoom;
		int x = (int) Math.round((viewLocation.x + mouse.x) * ratio) - mouse.x;
		int y = (int) Math.round((viewLocation.y + mouse.y) * ratio) - mouse.y;
		manager.setViewLocation(new Point(x, y));
		return true;
	}

	@Override
	protected boolean handleKeyDown(KeyEvent e) {
		// A held key repeats key-down events; the check keeps a repeat from flipping the mode
		// back.
		if (e.keyCode == SWT.SHIFT && modeBeforeShift == -1) {
			modeBeforeShift = zoommode;
			setZoomMode(zoommode == ZOOM_IN ? ZOOM_OUT : ZOOM_IN);
			return true;
		}
		return super.handleKeyDown(e);
	}

	@Override
	protected boolean handleKeyUp(KeyEvent e) {
		if (e.keyCode == SWT.SHIFT && modeBeforeShift != -1) {
			setZoomMode(modeBeforeShift);
			modeBeforeShift = -1;
			return true;
		}
		return super.handleKeyUp(e);
	}
}
