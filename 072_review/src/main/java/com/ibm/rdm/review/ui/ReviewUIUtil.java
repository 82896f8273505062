/*
 * Shared helper that adds a participant's role caption and role text to a composite.
 */
package com.ibm.rdm.review.ui;

import com.ibm.rdm.review.model.ParticipantInfo;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ReviewUIUtil {
	
	public static ReviewUIUtil INSTANCE  = new ReviewUIUtil();
	
	private ReviewUIUtil(){
		
	}
	
	/**
	 * Adds two labels in order, the caption and then the participant type's display text, so the
	 * parent's layout decides their placement, for example side by side in a two-column grid. The
	 * caption colour is created through resourceManager, which owns it and disposes it.
	 */
	public void createYourRoleSection(Composite parent, ParticipantInfo participant, Color background, ResourceManager resourceManager){
		Label label;
		label = new Label(parent, SWT.NONE);
		label.setBackground(background);
		label.setText(Messages.ParticipantReviewSectionBanner_Your_Role); 
		label.setForeground(resourceManager.createColor(
				ColorConstants.BLUE_TEXT));
		label = new Label(parent,SWT.NONE);
		label.setBackground(background);
		label.setText(participant.getType().getDisplayText());
	}

}
