/*
 * Named scrolling page for PageBookFigure, which reads its name as the header title. The contents
 * figure is an opaque, skinned box that stacks its children vertically; the spacing of -3 makes
 * neighbours overlap by three pixels.
 */
package com.ibm.rdm.ui.forms.figures;

import com.ibm.rdm.draw2d.PatchedToolbarLayout;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.ScrollPane;

public class PageFigure extends ScrollPane {
	private final String name;

	public PageFigure(String name) {
		this.name = name;
		setBorder(SkinResources.BORDER_PAGE);
		getViewport().setBorder(SkinResources.BORDER_PAGE_VIEWPORT);
		Figure content = new Figure();
		content.setOpaque(true);
		content.setBackgroundColor(ColorConstants.listBackground);
		content.setBorder(SkinResources.BORDER_PAGE_CONTENT);

		setContents(content);
		PatchedToolbarLayout layout = new PatchedToolbarLayout();
		layout.setSpacing(-3);
		content.setLayoutManager(layout);
		getViewport().addLayoutListener(ParabolicAnimator.INSTANCE);
	}
	
	public String getName() {
		return name;
	}
}
