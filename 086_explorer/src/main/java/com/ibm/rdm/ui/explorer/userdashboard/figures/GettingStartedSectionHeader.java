/*
 * Supplies a transparent section header whose center shows the title as wrapped flow text rather
 * than a plain label. The title figure is stored in the inherited sectionTitle field, and the
 * title getter and setter cast it back to TextFlow, so they depend on createCenterContainer having
 * built it first.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.RGB;

public class GettingStartedSectionHeader extends	SectionHeader {

	
	public GettingStartedSectionHeader(String title, GraphicalEditPart editPart, RGB headerBGColor) {
		super(title, editPart, headerBGColor);
	}

	@Override
	protected boolean isTransparent() {
		return true;
	}

	/**
	 * FlowLayout(true) lays children out horizontally, and the FlowPage lets the TextFlow wrap
	 * within the width it is given.
	 */
	@Override
	protected Figure createCenterContainer(String title, ResourceManager resourceManager) {
		Figure figure = new Figure();
		FlowLayout layout = new FlowLayout(true);
		figure.setLayoutManager(layout);
		FlowPage fp = new FlowPage();
		figure.add(fp);
		sectionTitle = new TextFlow(title);
		fp.add(sectionTitle);
		return figure;
	}
	@Override
	protected String getTitleString() {
		return ((TextFlow)sectionTitle).getText();
	}
	
	@Override
	protected void updateTitle(String save) {
		((TextFlow)sectionTitle).setText(save);
	}
}
