/*
 * Flow adapter that can mark itself as singly selected, in which case the normal selection
 * highlight is not painted.
 */
package com.ibm.rdm.ui.richtext.figures;

import com.ibm.rdm.draw2d.text.FlowAdapter;

import org.eclipse.draw2d.Graphics;

public class ImageTypeFlowAdapter extends FlowAdapter {

	private boolean singleSelection;
	
	public ImageTypeFlowAdapter() {
		super();
	}
	
	public boolean isSingleSelection() {
		// The flag counts only while the figure is selected.
		if (isSelected() && singleSelection) return true;
		return false;
	}
	
	public void setSingleSelection(boolean singleSelection) {
		this.singleSelection = singleSelection;
	}
	
	@Override
	public void setSelection(int start, int end) {
		// Treats a (-1, -1) range as deselection and also drops the single-selection flag.
		if (start == -1 && end == -1) setSingleSelection(false);
		super.setSelection(start, end);
	}
	
	@Override
	protected void paintSelection(Graphics graphics) {
		if (!isSingleSelection()) super.paintSelection(graphics);
	}
}
