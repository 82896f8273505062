/*
 * A group figure with its own margins for headers with and without an image, and a border whose
 * bottom space depends on whether the group's description is showing.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.ui.figures.GroupFigure;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.jface.resource.ResourceManager;

public class ArtifactListGroupFigure extends GroupFigure {

	public ArtifactListGroupFigure(String headerName, ResourceManager manager) {
		super(headerName, manager);
		
	}

	
	protected Border doGetBorderForImage() {
		return new MarginBorder(2, 3, 2, 4);
	}

	
	protected Border doGetBorderForNullImage() {
		return new MarginBorder(10, 6, 10, 0);
	}

	
	
	/**
	 * After the superclass toggles, the margin is 1 px at the top and 2 px at the bottom while the
	 * description is visible, and 1 px at the top only while it is hidden.
	 */
	public void toggleGroupContentVisibility() {
		super.toggleGroupContentVisibility();
		if (descriptionFigure.isVisible()) {
			setBorder(new MarginBorder(1, 0, 2, 0));
		} else {
			setBorder(new MarginBorder(1, 0, 0, 0));
		}
	}

}
