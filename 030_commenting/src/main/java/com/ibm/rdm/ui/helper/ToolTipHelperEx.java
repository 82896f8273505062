package com.ibm.rdm.ui.helper;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PopUpHelper;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * Shows a figure as a tooltip next to the mouse pointer, for figures that show their own rich
 * tooltips on hover. Unlike the plain draw2d tooltip, the pointer may move into the tooltip (e.g.
 * to scroll its content): it is hidden when the pointer leaves the hover source without entering
 * the tooltip, or when it leaves the tooltip.
 */
public class ToolTipHelperEx extends PopUpHelper {

	/**
	 * How long the pointer may take to get from the hover source into the tooltip, in ms.
	 */
	private static final int HIDE_DELAY = 300;

	/**
	 * Pixels between the pointer and the tooltip.
	 */
	private static final int OFFSET = 12;

	private IFigure currentTipSource;
	private boolean mouseInTip;

	/**
	 * One shared instance is used, so repeated shouldHide calls reset the same SWT timer rather
	 * than queue several hides.
	 */
	private final Runnable hideIfNotInTip = new Runnable() {
		public void run() {
			// The check runs when the timer fires, so a pointer that reached the tip by then keeps
			// it open.
			if (!mouseInTip) {
				hideTip();
			}
		}
	};

	public ToolTipHelperEx(Control control) {
		super(control, SWT.TOOL | SWT.ON_TOP);
	}

	/**
	 * Shows the tip next to the pointer, moved where needed to lie on the pointer's monitor.
	 * Nothing changes while the tip of the same source is already shown.
	 * 
	 * @param hoverSource the figure the pointer hovers
	 * @param tip the figure to show
	 * @param displayTime how long the tip stays at most, in ms; -1 (or any value below 1) to
	 *            keep it until the pointer leaves
	 */
	public void displayToolTipNearMouse(IFigure hoverSource, IFigure tip, int displayTime) {
		if (tip == null || control.isDisposed()) {
			return;
		}
		// Hovering the same source again does not move or rebuild the shown tip.
		if (isShowing() && currentTipSource == hoverSource) {
			return;
		}
		currentTipSource = hoverSource;
		getLightweightSystem().setContents(tip);
		Dimension size = tip.getPreferredSize();
		// The shell size is the tip's preferred size plus the shell trim.
		Dimension trim = getShellTrimSize();
		int width = size.width + trim.width;
		int height = size.height + trim.height;

		Point cursor = control.getDisplay().getCursorLocation();
		int x = cursor.x + OFFSET;
		int y = cursor.y + OFFSET;
		Rectangle area = control.getMonitor().getClientArea();
		// When the tip would pass the right edge, it is placed to the left of the pointer instead,
		// but not beyond the monitor's left edge. For example, with the edge at 1920, the pointer
		// at 1800 and a width of 300, 1812 + 300 > 1920, so x = 1800 - 12 - 300 = 1488.
		if (x + width > area.x + area.width) {
			x = Math.max(area.x, cursor.x - OFFSET - width);
		}
		// The vertical flip works the same way: the tip goes above the pointer, but not above the
		// top of the monitor.
		if (y + height > area.y + area.height) {
			y = Math.max(area.y, cursor.y - OFFSET - height);
		}
		setShellBounds(x, y, width, height);
		// The flag is reset before showing, so a stale enter event from an earlier tip cannot keep
		// this one open.
		mouseInTip = false;
		show();
		// A displayTime below 1 schedules no hide timer.
		if (displayTime > 0) {
			control.getDisplay().timerExec(displayTime, new Runnable() {
				public void run() {
					hideTip();
				}
			});
		}
	}

	/**
	 * Called when the pointer leaves the hover source: the tip is hidden unless the pointer moves
	 * into it shortly.
	 */
	public void shouldHide() {
		// No timer is scheduled once the control is disposed, or when no tip is shown.
		if (isShowing() && !control.isDisposed()) {
			control.getDisplay().timerExec(HIDE_DELAY, hideIfNotInTip);
		}
	}

	private void hideTip() {
		if (isShowing()) {
			hide();
		}
		// The source is cleared so the next hover over the same figure shows the tip again.
		currentTipSource = null;
		mouseInTip = false;
	}

	protected void hookShellListeners() {
		getShell().addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseEnter(MouseEvent e) {
				mouseInTip = true;
			}

			public void mouseExit(MouseEvent e) {
				mouseInTip = false;
				// Leaving the tip hides it at once, without the delay used for the hover source.
				hideTip();
			}
		});
	}
}
