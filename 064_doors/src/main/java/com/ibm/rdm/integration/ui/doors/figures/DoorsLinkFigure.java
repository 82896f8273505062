/*
 * Renders a hand-cursor hyperlink label that shows the DOORS name of the current association and
 * opens it in DOORS when clicked. refresh stores the association that the click listener reads,
 * and it sets the text and enabled state to match.
 */
package com.ibm.rdm.integration.ui.doors.figures;

import com.ibm.rdm.integration.doors.DoorsAssociation;
import com.ibm.rdm.integration.ui.doors.Messages;
import com.ibm.rdm.integration.ui.doors.actions.NavigateToDoorsAction;
import com.ibm.rdm.ui.figures.HyperlinkLabel;

import java.net.URL;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.swt.graphics.Color;

public class DoorsLinkFigure extends Clickable {

	/**
	 * This one static colour is shared by every instance as the link foreground.
	 */
	public static Color DEFAULT_LINK_COLOR = new Color(null,49,106,197);

	private HyperlinkLabel label = new HyperlinkLabel();
	private DoorsAssociation doors;

	public DoorsLinkFigure(URL rrcURL) {
		label.setOpaque(false);
		label.setLabelAlignment(PositionConstants.LEFT);
		label.setForegroundColor(DEFAULT_LINK_COLOR);

		setOpaque(false);
		setContents(label);
		setCursor(Cursors.HAND);
	    setRequestFocusEnabled(false);
	    setFocusTraversable(false);
		setRolloverEnabled(true);
		setToolTip(new Label(Messages.NavigateToDoorsAction_Open_Artifact_In_Doors));
		addActionListener(new ActionListener(){
			public void actionPerformed(final ActionEvent ae) {
				// The doors field is read when the click happens, so the association from the
				// latest refresh call is used.
				new NavigateToDoorsAction(doors).run();
			}
		});
	}

	public void setText(String text) {
		label.setText(text);
	}

	public void refresh(DoorsAssociation assoc) {
		this.doors = assoc;
		// When the association is null or does not exist, the label shows a placeholder and the
		// figure is disabled.
		if(doors != null && doors.exists()){
			setEnabled(true);
			setText(doors.getNameInDoors());
		} else {
			setText(com.ibm.rdm.integration.doors.Messages.DoorsLinkFigure_No_Synched_Docs);
			setEnabled(false);
		}
	}
}
