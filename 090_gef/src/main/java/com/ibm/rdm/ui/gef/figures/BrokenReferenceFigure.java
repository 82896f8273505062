package com.ibm.rdm.ui.gef.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.StackLayout;

/**
 * Figure to display if a reference in a diagram content is broken/outdated.
 * Shows a label inside a red line border.
 */
public class BrokenReferenceFigure extends Figure {
	
	private Label label;
	
	/**
	 * Creates a BrokenReferenceFigure.
	 */
	public BrokenReferenceFigure() {
		setLayoutManager(new StackLayout());
		// Red one-pixel line with a small inner margin around the message.
		setBorder(new CompoundBorder(new LineBorder(ColorConstants.red, 1), new MarginBorder(1, 2, 1, 2)));
		
		label = new Label();
		add(label);
	}
	
	/**
	 * Returns an error message text describing the broken reference.
	 * 
	 * @return an error message text, may be <code>null</code>
	 */
	public String getErrorMessage() {
		// Returns the label's current text, which may be null as documented.
		return label.getText();
	}
	
	/**
	 * Sets an error message text describing the broken reference.
	 * 
	 * @param errorMessage
	 *            an error message text or <code>null</code>
	 */
	public void setErrorMessage(String errorMessage) {
		label.setText(errorMessage);
	}

}
