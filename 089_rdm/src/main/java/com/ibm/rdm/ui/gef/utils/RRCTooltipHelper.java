package com.ibm.rdm.ui.gef.utils;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ToolTipHelper;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows tooltip figures on request, for figures that show their tooltips themselves on hover. A
 * tooltip that is an {@link IRRCToolTip} builds its content only when it is first shown.
 */
public class RRCTooltipHelper extends ToolTipHelper {

	/**
	 * A tooltip figure whose content is built on first display.
	 */
	public interface IRRCToolTip extends IFigure {
		/**
		 * Builds the content; called before every display, so repeated calls must do nothing.
		 * 
		 * @param shell the shell the tooltip is shown in
		 */
		void loadFigure(Shell shell);
	}

	public RRCTooltipHelper(Control control) {
		super(control);
	}

	/**
	 * Shows the tooltip near the given location, building it first if it is an
	 * {@link IRRCToolTip}.
	 */
	public void displayToolTipNear(IFigure hoverSource, IFigure tip, int eventX, int eventY) {
		if (tip instanceof IRRCToolTip) {
			((IRRCToolTip) tip).loadFigure(getShell());
		}
		super.displayToolTipNear(hoverSource, tip, eventX, eventY);
	}

	/**
	 * Hides the tooltip if it is showing.
	 */
	public void popdown() {
		// Checking first makes popdown harmless to call when no tooltip is showing.
		if (isShowing()) {
			hide();
		}
	}
}
