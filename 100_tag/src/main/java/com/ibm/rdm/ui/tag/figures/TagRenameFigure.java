/*
 * Exposes a tag's name and this figure's bounds through TextFigure, so direct-edit code can read
 * the current name and place its editor.
 */
package com.ibm.rdm.ui.tag.figures;

import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.gef.figures.TextFigure;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Rectangle;

public class TagRenameFigure extends Figure implements TextFigure{
	
	Tag tag;

	public TagRenameFigure(Tag tag) {
		this.tag=tag;
	}
	
	public String getText() {
		return tag.getName();
	}

	public Rectangle getTextBounds() {
		return getBounds();
	}

	public void setText(String newLabel) {
	}

}
