/*
 * Extends the shared existing-resource panel so the image shown for the chosen resource is kept
 * for getResourceImage, and disables the repository control.
 */
package com.ibm.rdm.ui.reporting.wizards;

import com.ibm.rdm.ui.widget.ExistingResourcePanel;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class ReportExistingResourcePanel extends ExistingResourcePanel{
	
	protected Image resourceImage;
	
	public ReportExistingResourcePanel(Composite parent, int style) {
		super(parent, style);
	}

	protected void updateSelectionLabel(String text, Image image) {
		resourceNameLabel.setText(text);
		resourceNameLabel.setImage(image);
		this.resourceImage = image;
	}
	
	public Image getResourceImage() {
		return resourceImage;
	}
	
	@Override
	protected void createControl() {
		super.createControl();
		
		// This runs after super.createControl, which creates repositoryControl.
		repositoryControl.setEnabled(false);
	}
	
}
