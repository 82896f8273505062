package com.ibm.rdm.ui.explorer.figures;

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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Hyperlinkable text with an icon image on the left hand side that when clicked will run the supplied
 * IAction
 *
 */
public class ActionFigure extends Clickable {
	
	private IAction action;
	
	static final Border MARGIN = new MarginBorder(2, 2, 1, 2);	
	HyperlinkLabel name;
	ImageFigure icon;

	/**
	 * Creates the Action text with the label text and when the text is clicked will run the supplied
	 * IAction
	 * @param action the action to run when the text is clicked
	 * @param text the text to display as the label
	 */
	public ActionFigure(IAction action, String text) {
		
		this.action = action;

		setBorder(MARGIN);
		setCursor(Cursors.HAND);

		FlowLayout layout = new FlowLayout();
		layout.setStretchMinorAxis(true);

		setLayoutManager(layout);

		name = new HyperlinkLabel(text);
		name.setForegroundColor(ColorConstants.blue);
		add(name);

		// The link never takes keyboard focus, so mouse clicks are its only trigger.
		setRequestFocusEnabled(false);
		setFocusTraversable(false);

		setRolloverEnabled(true);

		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {				
				// The action runs on a later UI event loop pass rather than inside the click
				// dispatch, so it can open dialogs or change the figure tree without disturbing
				// the event still being handled. Display.getCurrent() is non-null only because
				// listeners fire on the UI thread.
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

	public void setImage(Image image) {
		// The icon is always reported as 16x16 whatever the image size, so rows line up. Each call
		// adds another icon at index 0 without removing an earlier one.
		icon = new ImageFigure(image) {
			public Dimension getPreferredSize(int wHint, int hHint) {
				return new Dimension(16, 16);
			};
		};
		add(icon, 0);
	}
	
}
