/*
 * Section figure with a black Tahoma 8 title, a one-pixel light gray bottom line and 1-pixel
 * spacing between content rows. The colors and font are static fields shared by every instance.
 */
package com.ibm.rdm.ui.gef.properties.forms;

import com.ibm.rdm.draw2d.PatchedToolbarLayout;
import com.ibm.rdm.ui.forms.figures.SectionFigure;
import com.ibm.rdm.ui.gef.figures.OneLineBorder;

import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

public class ColorSectionFigure extends SectionFigure {
	public static final Color COLOR_SECTION_TITLE = new Color(Display.getDefault(), 0, 0, 0);
	public static final Color LINE = new Color(Display.getDefault(), 200, 200, 200);
	public static final Font TITLE_FONT = new Font(Display.getDefault(), "Tahoma", 8, SWT.NORMAL);

	
	public ColorSectionFigure(String text, String expansionGroupId) {
		super(null, text, expansionGroupId);
		
		setBorder(new OneLineBorder(LINE, 1, PositionConstants.BOTTOM));
		((PatchedToolbarLayout)getContents().getLayoutManager()).setSpacing(1);
	}
	
	
	protected void setSectionColors(){
		head.setForegroundColor(COLOR_SECTION_TITLE);
		head.setBorder(new MarginBorder(0, 2, 0, 2));
	}
	
	/**
	 * A null text removes the label from the header and sets the field to null, so later code that
	 * uses label must check for null.
	 */
	protected void configureLabel(String text){
		if(text != null){
			label.setText(text);
			label.setFont(TITLE_FONT);
			label.setTextAlignment(PositionConstants.LEFT);
			label.setTextPlacement(PositionConstants.NORTH);
			label.setLabelAlignment(PositionConstants.TOP);
		}else{
			head.remove(label);
			label = null;
		}
	}
}
