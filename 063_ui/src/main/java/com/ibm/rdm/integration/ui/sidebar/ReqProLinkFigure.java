/*
 * A clickable hyperlink-style label for one requirement. It shows the managed requirement's tag
 * when one exists, and opens the requirement when clicked. refresh() must be called to set the
 * text and enabled state; until then the label is empty.
 */
package com.ibm.rdm.integration.ui.sidebar;

import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.integration.ui.actions.OpenInReqWebAction;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.ui.figures.HyperlinkLabel;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.swt.graphics.Color;

/**
 * Custom link display for the editor.
 */
public class ReqProLinkFigure extends Clickable {

	/**
	 * A single color instance shared by every link figure of this class.
	 */
	static public Color DEFAULT_LINK_COLOR = new Color(null, 49, 106, 197);
	private HyperlinkLabel label;
	private Requirement requirement;
	
	public ReqProLinkFigure(Requirement req) {
		this.requirement = req;
		label = new HyperlinkLabel();
		label.setOpaque(false);
		label.setLabelAlignment(PositionConstants.LEFT);
		label.setForegroundColor(ReqProLinkFigure.DEFAULT_LINK_COLOR);
			
		setOpaque(false);
		setContents(label);
		setCursor(Cursors.HAND);
		setRequestFocusEnabled(false);
		setFocusTraversable(false);
		setRolloverEnabled(true);
		
		// Clicks reach this listener only while the figure is enabled, and refresh() disables it
		// when there is no managed requirement.
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				OpenInReqWebAction.openInReqWeb(requirement);
			}
		});
	}
	
	public void setText(String t) {
		label.setText(t);
	}
	
	/**
	 * Reads the managed requirement again on each call, so the text and enabled state follow
	 * changes to the requirement; with no managed requirement it shows a fixed message and cannot
	 * be clicked.
	 */
	public void refresh() {
		if (requirement.getManagedRequirement() == null) {
			setText(Messages.ReqProLinkFigure_No_Managed_Requirement);
			setEnabled(false);
		} else {
			setEnabled(true);
			setText(requirement.getManagedRequirement().getReqProTag());
		}
	}
}
