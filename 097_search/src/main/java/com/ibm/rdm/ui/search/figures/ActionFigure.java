/*
 * A clickable, hyperlink-style label, optionally preceded by an icon, that runs an IAction when
 * clicked. The click listener does not run the action inside draw2d's event dispatch; it queues it
 * on the current display to run later. The figure never takes keyboard focus, but rollover
 * feedback stays enabled.
 */
package com.ibm.rdm.ui.search.figures;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ActionFigure extends Clickable {

	private IAction action;

	/**
	 * One border instance shared by every ActionFigure: 2 px top, left and right, 1 px bottom.
	 */
	static final Border MARGIN = new MarginBorder(2, 2, 1, 2);

	HyperlinkLabel name;

	ImageFigure icon;

	public ActionFigure(IAction action, String text) {
		this(action, text, ColorConstants.blue);
	}

	public ActionFigure(IAction action, String text, Color foreground) {
		this.action = action;
		setBorder(MARGIN);
		setCursor(Cursors.HAND);

		FlowLayout layout = new FlowLayout();
		layout.setStretchMinorAxis(true);
		setLayoutManager(layout);

		name = new HyperlinkLabel(text);
		name.setForegroundColor(foreground);
		add(name);

		setRequestFocusEnabled(false);
		setFocusTraversable(false);
		setRolloverEnabled(true);

		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// asyncExec queues runAction to run after the current click event has been fully
				// handled.
				Display.getCurrent().asyncExec(new Runnable() {
					public void run() {
						runAction();
					}
				});
			}
		});
	}

	private void runAction() {
		action.run();
	}

	/**
	 * Each call creates a new icon figure and inserts it at index 0, ahead of the label.
	 */
	public void setImage(Image image) {
		icon = new ImageFigure(image) {
			public Dimension getPreferredSize(int whint, int hhint) {
				// The icon always reports a 16x16 preferred size, whatever the image size or the
				// hints.
				return new Dimension(16, 16);
			}
		};
		add(icon, 0);
	}

	public void setLabelAlignment(int align) {
		name.setLabelAlignment(align);
	}
}
