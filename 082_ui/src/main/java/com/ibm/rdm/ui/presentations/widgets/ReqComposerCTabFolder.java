package com.ibm.rdm.ui.presentations.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolderRenderer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * The tab folder of the client's editors: an SWT CTabFolder that also takes a control for the
 * left end of its tab row (setTopLeft), the counterpart of the folder's top-right control. The
 * tabs start after it.
 */
public class ReqComposerCTabFolder extends CTabFolder {

	private Control topLeft;
	private int topLeftAlignment = SWT.LEFT;

	/**
	 * One listener places the top-left control on resizes, and setTopLeft fires it by hand, so
	 * both paths place the control the same way.
	 */
	private final Listener topLeftLayouter = new Listener() {
		public void handleEvent(Event event) {
			layoutTopLeft();
		}
	};

	public ReqComposerCTabFolder(Composite parent, int style) {
		super(parent, style);
		setRenderer(new CTabFolderRenderer(this) {
			protected Rectangle computeTrim(int part, int state, int x, int y, int width, int height) {
				Rectangle trim = super.computeTrim(part, state, x, y, width, height);
				// the tab row's header leaves the top-left control's width before the first tab
				if (part == PART_HEADER && topLeft != null && !topLeft.isDisposed()) {
					// The width is measured at the tab height, as layoutTopLeft does. Moving the
					// header trim left by that width makes the first tab start right after the
					// control.
					int left = topLeft.computeSize(SWT.DEFAULT, getTabHeight()).x;
					trim.x -= left;
					trim.width += left;
				}
				return trim;
			}
		});
		addListener(SWT.Resize, topLeftLayouter);
	}

	/**
	 * Sets the control shown at the left end of the tab row, or removes it with null. With
	 * SWT.FILL the control takes the height of the tab row, otherwise its own preferred height.
	 */
	public void setTopLeft(Control control, int alignment) {
		checkWidget();
		// Only a child of this folder can sit in its tab row. Any other control is refused with
		// ERROR_INVALID_ARGUMENT.
		if (control != null && control.getParent() != this) {
			SWT.error(SWT.ERROR_INVALID_ARGUMENT);
		}
		// The old control is only hidden, not disposed, so it stays with whoever made it. Passing
		// the current control again does not hide it.
		if (topLeft != null && !topLeft.isDisposed() && topLeft != control) {
			topLeft.setVisible(false);
		}
		topLeft = control;
		topLeftAlignment = alignment;
		// lays the tabs out again after the new control, and the control itself
		notifyListeners(SWT.Resize, new Event());
	}

	public Control getTopLeft() {
		checkWidget();
		return topLeft;
	}

	public int getTopLeftAlignment() {
		checkWidget();
		return topLeftAlignment;
	}

	/**
	 * Puts the top-left control at the start of the tab row, above the tabs.
	 */
	protected void layoutTopLeft() {
		if (topLeft == null || topLeft.isDisposed()) {
			return;
		}
		int rowHeight = getTabHeight();
		Point size = topLeft.computeSize(SWT.DEFAULT, rowHeight);
		int height = topLeftAlignment == SWT.FILL ? rowHeight : Math.min(size.y, rowHeight);
		// The control is centred in the row. For example, a row of 24 and a control of 16 give y =
		// 4.
		int y = (rowHeight - height) / 2;
		if (getTabPosition() == SWT.BOTTOM) {
			// With the tabs at the bottom, the row is at the bottom of the folder, so the control
			// moves down with it.
			y += getSize().y - rowHeight;
		}
		topLeft.setBounds(0, y, size.x, height);
		// Raising the control above its siblings keeps it drawn over the tab area.
		topLeft.moveAbove(null);
		topLeft.setVisible(true);
	}
}
